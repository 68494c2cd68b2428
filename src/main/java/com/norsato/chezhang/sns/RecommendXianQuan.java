/*
 * Persistent holder of four RouteGroup lists (backs, likes, news and promos), built from the Di
 * alone without a remote id.
 */
package com.norsato.chezhang.sns;

import com.norsato.chezhang.sns.di.SnsDi;
import com.norsato.tern.ext.AbstractPersistent;

import java.util.List;

/**
 * 推荐线圈
 * 
 */
public class RecommendXianQuan extends AbstractPersistent<SnsDi> {

	/**
	 * The lists are public as well as reachable through accessors. Each setter stores the caller's
	 * list reference, so a change made through either path is seen by every reader.
	 */
	public List<RouteGroup> m_Backs;

	public List<RouteGroup> m_Likes;

	public List<RouteGroup> m_News;

	public List<RouteGroup> m_Promos;

	public RecommendXianQuan(SnsDi persistenceDi) {
		super(persistenceDi);
	}

	public void setBacks(List<RouteGroup> backs) {
		this.m_Backs = backs;
	}

	public List<RouteGroup> getBacks() {
		return m_Backs;
	}

	public void setLikes(List<RouteGroup> likes) {
		this.m_Likes = likes;
	}

	public List<RouteGroup> getLikes() {
		return m_Likes;
	}

	public void setNews(List<RouteGroup> news) {
		this.m_News = news;
	}

	public List<RouteGroup> getNews() {
		return m_News;
	}

	public void setPromos(List<RouteGroup> promos) {
		this.m_Promos = promos;
	}

	public List<RouteGroup> getPromos() {
		return m_Promos;
	}
}
