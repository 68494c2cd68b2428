/*
 * Pages over a cursor that holds only key values and fetches each object through the persister
 * when its index is read. The page owns the cursor, and callers should release it with
 * closeCursor; finalize closes it too.
 */
package com.norsato.mobile.persistence;

import android.database.Cursor;

import com.norsato.tern.Persistent;
import com.norsato.tern.Persister;
import com.norsato.tern.ResultPage;
import com.norsato.tern.ext.AbstractResultPage;

public class SqliteResultPage<E extends Persistent> extends AbstractResultPage<E> {
    /**
     * 使用SqlitePersister.search()以后注意调用这里的closeCursor。
     * 
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        this.m_Cursor.close();
    }

    public void closeCursor() {
        try {
            this.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * null is ignored. A page that is not a SqliteResultPage, such as the empty page from a failed
     * search, fails the cast and is silently ignored.
     */
    public static void closeCursor(ResultPage rp) {
        if (rp != null) {
            try {
                final SqliteResultPage sp = (SqliteResultPage) rp;
                sp.closeCursor();
            } catch (Exception e) {
            
            }
        }
    }

    final Persister<E> m_Persister;

    public SqliteResultPage(Cursor cs, Persister<E> mr) {
        super();
        this.m_Cursor = cs;
        this.m_Persister = mr;
    }

    public final Cursor m_Cursor;

    @Override
    protected E get(int index) {
        // Moves to row index and loads by the key in column 0. An index outside the cursor yields
        // null.
        return this.m_Cursor.moveToPosition(index) ? m_Persister.get(this.m_Cursor.getString(0)) : null;
    }

    @Override
    public int getCount() {
        return m_Cursor.getCount();
    }

}
