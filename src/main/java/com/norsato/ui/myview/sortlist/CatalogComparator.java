package com.norsato.ui.myview.sortlist;

import java.util.Comparator;

/**
 * 根据分类来排列ListView里面的数据类
 * 
 */
public final class CatalogComparator implements Comparator {

	/**
	 * Order is "附近", then "历史", then "热门", then "@", then other categories in String order, then
	 * "#". Every item must be a SortItem. Outside the three named categories, categories must be
	 * non-null.
	 */
	public final int compare(Object o1, Object o2) {
		SortItem city1 = (SortItem) o1;
		SortItem city2 = (SortItem) o2;

		if ("附近".equals(city1.getCategory()) && "附近".equals(city2.getCategory())) {
			return 0;
		} else if ("附近".equals(city1.getCategory())) {
			return -1;
		} else if ("附近".equals(city2.getCategory())) {
			return 1;
		} else if ("历史".equals(city1.getCategory()) && "历史".equals(city2.getCategory())) {
			return 0;
		} else if ("历史".equals(city1.getCategory())) {
			return -1;
		} else if ("历史".equals(city2.getCategory())) {
			return 1;
		} else if ("热门".equals(city1.getCategory()) && "热门".equals(city2.getCategory())) {
			return 0;
		} else if ("热门".equals(city1.getCategory())) {
			return -1;
		} else if ("热门".equals(city2.getCategory())) {
			return 1;
		} else if (city1.getCategory().equals("@")
				|| city2.getCategory().equals("#")) {
			return -1;
		} else if (city1.getCategory().equals("#")
				|| city2.getCategory().equals("@")) {
			return 1;
		} else {
			return city1.getCategory().compareTo(city2.getCategory());
		}
	}
}
