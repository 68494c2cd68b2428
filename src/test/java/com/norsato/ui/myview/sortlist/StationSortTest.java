/*
 * Tests the station list helpers: CharacterParser turns names into pinyin, PinyinComparator orders
 * rows by their sort letters, and SortAdapter finds the first row of a section. station files a
 * name by the first letter of its pinyin, or "#", while mark sets a mark word directly, so lists
 * can mix both kinds of rows.
 */
package com.norsato.ui.myview.sortlist;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The station list of PoiEditPageActivity: names go to pinyin, rows are filed by first letter
 * ("#" for anything else), and the marks 附近/历史/热门 come before the letters.
 */
@RunWith(RobolectricTestRunner.class)
public class StationSortTest {

	/** Files a name the way PoiEditPageActivity.filledData does. */
	private static SortModel station(String name) {
		// The first pinyin character, uppercased, is the section; a name starting with a digit
		// gets "#".
		SortModel sm = new SortModel();
		sm.setName(name);
		String first = CharacterParser.getInstance().getSelling(name).substring(0, 1).toUpperCase();
		sm.setSortLetters(first.matches("[A-Z]") ? first : "#");
		return sm;
	}

	/**
	 * Sets the mark word itself as the sort letters, with no pinyin step.
	 */
	private static SortModel mark(String name, String mark) {
		SortModel sm = new SortModel();
		sm.setName(name);
		sm.setSortLetters(mark);
		return sm;
	}

	@Test
	public void chineseNamesBecomePinyin() {
		CharacterParser parser = CharacterParser.getInstance();
		assertEquals("guangzhoudongzhan", parser.getSelling("广州东站"));
		assertEquals("beijing", parser.getSelling("北京"));
		// Characters that are not Chinese stay as they are.
		assertEquals("T3hangzhanlou", parser.getSelling("T3航站楼"));
	}

	@Test
	public void marksComeFirstThenLettersThenHash() {
		List<SortModel> list = new ArrayList<SortModel>();
		// Stations and marks are added out of order so the sort has to move the marks 附近, 历史 and
		// 热门 ahead of B, S and "#".
		list.add(station("1号码头"));
		list.add(station("上海"));
		list.add(mark("广州", "热门"));
		list.add(station("北京"));
		list.add(station("2号码头"));
		list.add(mark("从当前位置出发", "附近"));
		list.add(station("广州东站"));
		list.add(mark("深圳", "历史"));
		list.add(station("北海"));
		PinyinComparator comparator = new PinyinComparator();
		Collections.sort(list, comparator);

		StringBuilder order = new StringBuilder();
		for (SortModel sm : list) {
			order.append(sm.getName()).append(' ');
		}
		// Same letter keeps the input order; the two "#" rows too.
		assertEquals("从当前位置出发 深圳 广州 北京 北海 广州东站 上海 1号码头 2号码头 ", order.toString());
		// The two "#" rows compare equal, and Collections.sort is stable, so they keep their input
		// order.
		assertEquals(0, comparator.compare(list.get(7), list.get(8)));
	}

	@Test
	public void sideBarLetterFindsFirstRowOfItsSection() {
		List<SortModel> list = new ArrayList<SortModel>();
		list.add(mark("从当前位置出发", "附近"));
		list.add(station("北京"));
		list.add(station("北海"));
		list.add(station("上海"));
		list.add(station("1号码头"));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SortAdapter adapter = new SortAdapter(activity, list);

		// A mark section is found by the first character of its mark, a letter by the first row
		// filed under it, and a letter with no rows gives -1.
		assertEquals(0, adapter.getPositionForSection("附近".charAt(0)));
		assertEquals(1, adapter.getPositionForSection('B'));
		assertEquals(3, adapter.getPositionForSection('S'));
		assertEquals(4, adapter.getPositionForSection('#'));
		assertEquals(-1, adapter.getPositionForSection('Z'));
	}
}
