/*
 * Stand-in for com.rockerhieu.rvadapter.endless.EndlessRecyclerViewAdapter (rv-adapter-endless), which Maven
 * Central doesn't serve. It wraps the given adapter and, while appending is on, adds one loading row (inflated from
 * the layout the caller passes) after the wrapped items. Binding that row asks the listener for more data, once,
 * until onDataReady(boolean) says the data came and whether to keep the row. The first commit's R.java of this
 * package stays as it is; this class doesn't use it.
 */
package com.rockerhieu.rvadapter.endless;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.atomic.AtomicBoolean;

public class EndlessRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_PENDING = Integer.MAX_VALUE;

    public interface RequestToLoadMoreListener {
        void onLoadMoreRequested();
    }

    private final Context context;
    @SuppressWarnings("rawtypes")
    private final RecyclerView.Adapter wrapped;
    private final RequestToLoadMoreListener requestToLoadMoreListener;
    private final int pendingViewResId;
    private final AtomicBoolean keepOnAppending;
    private final AtomicBoolean dataPending = new AtomicBoolean(false);

    public EndlessRecyclerViewAdapter(Context context, RecyclerView.Adapter<? extends RecyclerView.ViewHolder> wrapped,
                                      RequestToLoadMoreListener requestToLoadMoreListener,
                                      int pendingViewResId, boolean keepOnAppending) {
        this.context = context;
        this.wrapped = wrapped;
        this.requestToLoadMoreListener = requestToLoadMoreListener;
        this.pendingViewResId = pendingViewResId;
        this.keepOnAppending = new AtomicBoolean(keepOnAppending);
        wrapped.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                notifyItemRangeChanged(positionStart, itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyItemMoved(fromPosition, toPosition);
            }
        });
    }

    /**
     * The data asked for has come (or won't). With keepOnAppending the loading row stays and, when it is bound
     * again, asks for the next part; without it the row goes away.
     */
    public void onDataReady(boolean keepOnAppending) {
        dataPending.set(false);
        this.keepOnAppending.set(keepOnAppending);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return wrapped.getItemCount() + (keepOnAppending.get() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == wrapped.getItemCount()) {
            return TYPE_PENDING;
        }
        return wrapped.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_PENDING) {
            View view = LayoutInflater.from(context).inflate(pendingViewResId, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }
        return wrapped.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_PENDING) {
            if (dataPending.compareAndSet(false, true)) {
                requestToLoadMoreListener.onLoadMoreRequested();
            }
            return;
        }
        wrapped.onBindViewHolder(holder, position);
    }
}
