/*
 * Tests SqlitePersister against an in-memory SQLite database: a Note entity is mapped by
 * NoteMapper into the columns id, n, time and tags, written through a ShareCacheFlusher cache,
 * read back by full id or by bare ordinal, searched page by page, and written either by an
 * explicit flush or by a DelayFlusher. setUp builds a new database, cache and persister before
 * every test, and tearDown closes the database, so no rows or cached objects carry over between
 * tests. m_Di returns m_Persister for Note.class and null for every other class, and every Note in
 * these tests is built with m_Di.
 */
package com.norsato.mobile.persistence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Persistent;
import com.norsato.tern.Persister;
import com.norsato.tern.ResultPage;
import com.norsato.tern.UniteId;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.AbstractPersistent;
import com.norsato.tern.ext.AbstractResultPage;
import com.norsato.tern.ext.BusinessDi;
import com.norsato.tern.ext.DelayFlusher;
import com.norsato.tern.ext.ShareCacheFlusher;

import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SqlitePersisterTest {

	/** 测试用的实体 */
	static class Note extends AbstractPersistent<BusinessDi> {
		int m_N;
		Date m_Time;
		String[] m_Tags;

		Note(BusinessDi di, String id, int n) {
			super(di, id);
			m_N = n;
		}
	}

	/**
	 * Inner rather than static so fromMapped can hand m_Di to each rebuilt Note; getMetadata,
	 * toMapped and fromMapped must agree on the column names "id", "n", "time" and "tags".
	 */
	class NoteMapper implements Mapper<Note> {
		@Override
		public Metadata getMetadata() {
			return Metadata.valueOf(Note.class, Metaitem.ID_STRING, Metaitem.valueOf(Metatype.INT32, "n"),
					Metaitem.valueOf(Metatype.DATE, "time"), Metaitem.valueOf(Metatype.ARRAY_STRING, "tags"));
		}

		@Override
		public void toMapped(Note object, Mapped mapped) {
			mapped.put("id", Variant.valueOf(object.getPersistenceId().getId()));
			mapped.put("n", Variant.valueOf(object.m_N));
			mapped.put("time", Variant.valueOf(object.m_Time));
			mapped.put("tags", Variant.valueOf(object.m_Tags, Metatype.ARRAY_STRING));
		}

		@Override
		public Note fromMapped(Mapped mapped) {
			// changeTypeKeepRemote rebuilds the full id from whatever the table holds, so a row
			// stored under the ordinal "n1" comes back as "n1@Note@n1", which the first test
			// asserts.
			Note note = new Note(m_Di, UniteId.changeTypeKeepRemote(mapped.get("id").getString(), Note.class),
					mapped.get("n").getInt());
			note.m_Time = mapped.get("time").getDate();
			// The string array is read through getIdArray; VariantTest shows an empty array comes
			// back empty, not null.
			note.m_Tags = mapped.get("tags").getIdArray();
			return note;
		}
	}

	SQLiteDatabase m_Db;
	ShareCacheFlusher m_Cache;
	SqlitePersister<Note> m_Persister;
	final BusinessDi m_Di = new BusinessDi() {
		@SuppressWarnings("unchecked")
		@Override
		public <E extends Persistent> Persister<E> getPersister(Class<E> clazz) {
			return clazz == Note.class ? (Persister<E>) m_Persister : null;
		}
	};

	@Before
	public void setUp() {
		// A null path gives a database that lives only in memory and disappears on close.
		m_Db = SQLiteDatabase.create(null);
		m_Cache = new ShareCacheFlusher(32, 0);
		m_Persister = new SqlitePersister<Note>(new NoteMapper(), m_Db, "Note", m_Cache);
	}

	@After
	public void tearDown() {
		m_Db.close();
	}

	/**
	 * Counts rows directly in the table, bypassing the cache, so it tells an object that is only
	 * marked apart from one that has been written.
	 */
	long rows() {
		return DatabaseUtils.queryNumEntries(m_Db, "Note");
	}

	@Test
	public void storesAnEntityAndReadsItBackAfterTheCacheIsCleared() {
		Note note = new Note(m_Di, "n1@Note@n1", 7);
		note.m_Time = new Date(1400000000123L);
		note.m_Tags = new String[] { "准点", "干净" };
		note.markPersistent();
		note.flush();
		// Right after the flush the cache still holds the very instance that was flushed.
		assertSame(note, m_Persister.get("n1@Note@n1"));

		// After cleanup the next get must build a new object from the table row, which
		// assertNotSame proves; the lookup also works with the bare ordinal "n1".
		m_Persister.cleanup();
		Note back = m_Persister.get("n1");
		assertNotSame(note, back);
		assertEquals("n1@Note@n1", back.getPersistenceId().getId());
		assertEquals(7, back.m_N);
		assertEquals(note.m_Time, back.m_Time);
		assertArrayEquals(note.m_Tags, back.m_Tags);

		assertTrue(m_Persister.remove(back.getPersistenceId()));
		assertNull(m_Persister.get("n1@Note@n1"));

		// New ids have type "Note" and an ordinal "x-" followed by hex digits; parseLong throws
		// and fails the test if the rest is not hex, and two calls must not give the same ordinal.
		UniteId id = m_Persister.getNewId();
		assertEquals("Note", id.getType());
		assertTrue(id.getOrdinal().startsWith("x-"));
		Long.parseLong(id.getOrdinal().substring(2), 16);
		assertFalse(id.getOrdinal().equals(m_Persister.getNewId().getOrdinal()));
	}

	@Test
	public void searchPagesThroughTheMatchingRows() {
		for (int n = 1; n <= 5; n++) {
			// Five rows with n from 1 to 5, each written directly by flush without markPersistent.
			new Note(m_Di, "n" + n, n).flush();
		}
		// The text is a SQL condition plus ORDER BY; rows with n of 5, 4, 3 and 2 match, so the
		// count is 4 and a page size of 2 gives the pages [54] and [32].
		ResultPage<Note> rp = m_Persister.search("n > 1 ORDER BY n DESC");
		rp.setPageSize(2);
		assertEquals(4, rp.getCount());
		StringBuilder seen = new StringBuilder();
		// gotoPage returns false once past the last page, which ends the loop after the second
		// page.
		while (rp.gotoPage(rp.getPage() + 1)) {
			seen.append('[');
			while (rp.hasNext()) {
				seen.append(rp.next().m_N);
			}
			seen.append(']');
		}
		assertEquals("[54][32]", seen.toString());
		// Each result page keeps a cursor open, so it is closed before the next query.
		SqliteResultPage.closeCursor(rp);
		rp = m_Persister.startsWith(null);
		List<Note> all = AbstractResultPage.toList(rp, -1);
		assertEquals(5, all.size());
		SqliteResultPage.closeCursor(rp);
	}

	@Test
	public void markedObjectsAreWrittenByTheFlusher() throws Exception {
		Note note = new Note(m_Di, "n1", 1);
		// markUpdate only marks the note: the table stays empty until m_Cache.flush(), yet get
		// already returns the marked instance from the cache.
		note.markUpdate();
		assertEquals(0, rows());
		assertSame(note, m_Persister.get("n1"));
		m_Cache.flush();
		assertEquals(1, rows());

		// With a DelayFlusher the write happens off the test thread, so the loop polls up to 100
		// times at 20 ms, about two seconds, before asserting the second row.
		DelayFlusher delay = new DelayFlusher();
		delay.setDelay(0);
		m_Cache.setFlusher(delay);
		new Note(m_Di, "n2", 2).markUpdate();
		for (int i = 0; i < 100 && rows() < 2; i++) {
			Thread.sleep(20);
		}
		assertEquals(2, rows());
	}
}
