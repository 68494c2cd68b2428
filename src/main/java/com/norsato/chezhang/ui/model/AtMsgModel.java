/*
 * Holds one "@name" mention whose start and end offsets callers set; getShowString adds a trailing
 * space until removeBlank is called, so name "Li" shows "@Li " before and "@Li" after.
 */
package com.norsato.chezhang.ui.model;

/**
 * 车友分享名称模型类
 */
public class AtMsgModel {
    public int m_Start, m_Dest;
    public String m_Name;
    boolean m_HasBlank;


    public AtMsgModel(String name) {
        this.m_Name = name;
        m_HasBlank = true;
    }

    public int getStart() {
        return m_Start;
    }

    public void setStart(int mStart) {
        m_Start = mStart;
    }

    public int getDest() {
        return m_Dest;
    }

    public void setDest(int mDest) {
        m_Dest = mDest;
    }

    public void removeBlank(){
        m_HasBlank = false;
    }

    public boolean hasBlank(){
        return m_HasBlank;
    }

    public String getShowString(){
        return hasBlank() ? "@"+m_Name+" ": "@"+m_Name;
    }
}
