/*
 * Pages over a result whose items are fetched by index. gotoPage sets a window [m_Index, m_End)
 * inside getCount(), and hasNext/next walk that window, loading each item through the subclass's
 * get. toList moves any ResultPage forward from page 1 until gotoPage refuses a page.
 */
package com.norsato.tern.ext;

import com.norsato.tern.ResultPage;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * 按下标取对象的分页结果，子类提供get(int)和getCount()。默认每页20个。
 */
public abstract class AbstractResultPage<E> implements ResultPage<E> {
	int m_PageSize = 20;
	int m_Page;
	/**
	 * m_Index and m_End both start at 0, so hasNext is false until a gotoPage succeeds.
	 */
	int m_Index;
	int m_End;

	public AbstractResultPage() {
	}

	/**
	 * @return 下标处的对象；无法加载时为null
	 */
	protected abstract E get(int index);

	@Override
	public abstract int getCount();

	@Override
	public int getPage() {
		return m_Page;
	}

	@Override
	public boolean gotoPage(int page) {
		int begin = (page - 1) * m_PageSize;
		int count = getCount();
		// With 20 per page and 45 items, page 3 gives begin 40 and 5 items, while page 4 gives
		// begin 60 and returns false with the old window kept; an empty result refuses every page.
		if (page < 1 || begin >= count) {
			return false;
		}
		m_Page = page;
		m_Index = begin;
		m_End = Math.min(begin + m_PageSize, count);
		return true;
	}

	@Override
	public void setPageSize(int size) {
		m_PageSize = size;
	}

	@Override
	public boolean hasNext() {
		return m_Index < m_End;
	}

	@Override
	public E next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		// A subclass returning null still uses up the index; toList drops such items.
		return get(m_Index++);
	}

	/**
	 * 从第1页起取出至多max个对象，跳过无法加载的（null）。
	 * 
	 * @param max
	 *            -1表示全部
	 */
	public static <E> List<E> toList(ResultPage<E> page, int max) {
		int n = max < 0 ? Integer.MAX_VALUE : max;
		List<E> list = new ArrayList<E>();
		// A max of 0 returns an empty list without calling gotoPage.
		for (int p = 1; list.size() < n && page.gotoPage(p); p++) {
			while (list.size() < n && page.hasNext()) {
				E e = page.next();
				if (e != null) {
					list.add(e);
				}
			}
		}
		return list;
	}
}
