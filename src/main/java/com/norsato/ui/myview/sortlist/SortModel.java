/*
 * Plain mutable holder for one city row: its display name, its category, and two flags that the
 * adapter turns into the loading spinner and the new-city badge.
 */
package com.norsato.ui.myview.sortlist;

/**
 * 实体类
 */
public final class SortModel {
	/** 显示的内容 */
	private String name;
	/** 分类：附近、历史、热门、A～Z 或 # */
    private String sortLetters;
    /** 是否正在加载 */
    private boolean loading = false;
    /** 是否新开城市 */
    private boolean newCity;

    /**
     * Mutable row entry; the adapter groups rows by the first character of sortLetters, so that first
     * character must exist.
     */
    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getSortLetters() {
        return sortLetters;
    }

    public final void setSortLetters(String sortLetters) {
        // Stored as given; outside the three named categories the comparator calls equals on it,
        // so a null value there fails.
        this.sortLetters = sortLetters;
    }

    /**
     * This flag drives the spinning indicator in the adapter's row.
     */
    public final void setLoading(boolean isLoading) {
    	this.loading = isLoading;
    }

    public final boolean getLoading() {
    	return this.loading;
    }

    /**
     * 是否显示"新开城市"标记。
     */
    public final void setShowNewCity(boolean showNewCity) {
    	// newCity starts false, as loading does, until these setters run.
    	this.newCity = showNewCity;
    }

    public final boolean isNewCity() {
    	return this.newCity;
    }
}
