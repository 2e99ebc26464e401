package com.allevan.graava.views.fragments.medialibrary;

/**
 * Interface for components that want to listen to item selection.
 */
public interface MultipleItemsSelectionListener<T> {

    /**
     * Called when the selection state changes
     * @param index index of the item that changed state
     */
    boolean onItemSelectionChanged(int index, T item);

    /**
     * Get the selection state of a given item
     * @return true if the item is selected, false otherwise
     */
    boolean isItemSelected(T item);
}
