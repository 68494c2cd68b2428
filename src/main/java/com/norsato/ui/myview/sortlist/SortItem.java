package com.norsato.ui.myview.sortlist;

/**
 * 实体类
 */
public final class SortItem {
	/** 显示的内容 */
	private String name;
	/** 分类 */
    private String category;
    /** 是否正在加载 */
    private boolean loading = false;
    /** 是否新开城市 */
    private boolean newCity;

    /**
     * Mutable row entry; the adapter groups rows by the first character of category, so that first
     * character must exist.
     */
    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getCategory() {
        return category;
    }

    public final void setCategory(String category) {
        this.category = category;
    }

    /**
     * This flag drives the spinning indicator in the adapter's row.
     */
    public final void setLoading(boolean isLoading) {
    	this.loading = isLoading;
    }

    public final boolean isLoading() {
    	return this.loading;
    }

    /**
     * There is no way to clear the flag once it is set on an instance.
     */
    public final void markNewCity() {
    	this.newCity = true;
    }

    public final boolean isNewCity() {
    	return this.newCity;
    }
}
