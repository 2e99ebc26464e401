/*
 * Three levels at which media can be grouped: by day, by month or by year.
 */
package com.allevan.graava.uiModel.media;

public enum GroupOrganizationType {
    BY_DAY,
    BY_MONTH,
    BY_YEAR
}
