/*
 * Paged query result: callers choose a page with gotoPage and read it through hasNext and next.
 * Empty is one shared result that has no pages.
 */
package com.norsato.tern;

import java.util.NoSuchElementException;

/**
 * 分页、按需加载的查询结果。页号从1开始，gotoPage之前getPage()为0：
 * 
 * <pre>
 * while (rp.gotoPage(rp.getPage() + 1))
 * 	while (rp.hasNext())
 * 		e = rp.next();
 * </pre>
 */
public interface ResultPage<E> {
	/**
	 * 不支持的查询
	 */
	RuntimeException UNSUPPORTED = new UnsupportedOperationException("不支持的查询");

	/**
	 * @return 结果总数
	 */
	int getCount();

	int getPage();

	/**
	 * @return 页不存在时返回false
	 */
	boolean gotoPage(int page);

	void setPageSize(int size);

	boolean hasNext();

	/**
	 * @return 下一个对象；其记录无法加载时为null
	 */
	E next();

	/**
	 * 空结果
	 */
	public static final class Empty implements ResultPage<Object> {
		static final Empty _Empty = new Empty();

		private Empty() {
		}

		/**
		 * One instance serves every element type because it never returns an element; the double
		 * cast gets past the generic type check.
		 */
		@SuppressWarnings("unchecked")
		public static <E> ResultPage<E> empty() {
			return (ResultPage<E>) (ResultPage<?>) _Empty;
		}

		@Override
		public int getCount() {
			return 0;
		}

		@Override
		public int getPage() {
			return 0;
		}

		@Override
		public boolean gotoPage(int page) {
			// Always false, so the paging loop shown above stops before reading anything.
			return false;
		}

		@Override
		public void setPageSize(int size) {
		}

		@Override
		public boolean hasNext() {
			return false;
		}

		@Override
		public Object next() {
			throw new NoSuchElementException();
		}
	}
}
