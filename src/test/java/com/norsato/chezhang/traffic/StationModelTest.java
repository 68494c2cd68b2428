/*
 * Checks that StationModel's text form rebuilds the same name and search code, using a name with
 * an inner space that the format must carry through intact.
 */
package com.norsato.chezhang.traffic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * 选站页把StationModel的文本作为结果交回（"posi"），线路页由文本重建：名字和查询编码都要原样回来。
 */
public class StationModelTest {

	@Test
	public void textRoundTrip() {
		StationModel sm = new StationModel();
		sm.setName("广州 东站");
		sm.setSearch("GisPortStation-7");
		StationModel back = new StationModel(sm.toString());
		assertEquals("广州 东站", back.getName());
		assertEquals("GisPortStation-7", back.getSearch());
	}
}
