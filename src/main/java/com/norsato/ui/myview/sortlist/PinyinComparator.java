/*
 * Compares rows only by their sort letters and ignores names, so rows within one category keep
 * whatever order a stable sort leaves them in.
 */
package com.norsato.ui.myview.sortlist;

import java.util.Comparator;

/**
 * 根据分类来排列ListView里面的数据类
 * 
 */
public final class PinyinComparator implements Comparator<SortModel> {

	/**
	 * Order is "附近", then "历史", then "热门", then "@", then other categories in String order, then
	 * "#". Outside the three named categories, sort letters must be
	 * non-null.
	 */
	public final int compare(SortModel city1, SortModel city2) {

		// Each named category is tested for both sides first, so two rows of the same category
		// compare as 0 and the result stays symmetric.
		if ("附近".equals(city1.getSortLetters()) && "附近".equals(city2.getSortLetters())) {
			return 0;
		} else if ("附近".equals(city1.getSortLetters())) {
			return -1;
		} else if ("附近".equals(city2.getSortLetters())) {
			return 1;
		} else if ("历史".equals(city1.getSortLetters()) && "历史".equals(city2.getSortLetters())) {
			return 0;
		} else if ("历史".equals(city1.getSortLetters())) {
			return -1;
		} else if ("历史".equals(city2.getSortLetters())) {
			return 1;
		} else if ("热门".equals(city1.getSortLetters()) && "热门".equals(city2.getSortLetters())) {
			return 0;
		} else if ("热门".equals(city1.getSortLetters())) {
			return -1;
		} else if ("热门".equals(city2.getSortLetters())) {
			return 1;
		} else if (city1.getSortLetters().equals(city2.getSortLetters())) {
			// 同一分组保持原顺序；两个 "#" 也相等，否则比较结果前后矛盾
			return 0;
		} else if (city1.getSortLetters().equals("@")
				|| city2.getSortLetters().equals("#")) {
			// For example, "@" against "B" gives -1, and "B" against "#" also gives -1.
			return -1;
		} else if (city1.getSortLetters().equals("#")
				|| city2.getSortLetters().equals("@")) {
			return 1;
		} else {
			// Remaining pairs use String order: "B" against "A" gives a positive value.
			return city1.getSortLetters().compareTo(city2.getSortLetters());
		}
	}
}
