/*
 * Lazily created singleton holding one pinyin4j output format: lowercase, no tone marks, and ü
 * written as v.
 */
package com.norsato.ui.myview.sortlist;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转换为拼音（小写、无声调），用于城市列表按首字母分组。
 */
public final class CharacterParser {
	private static CharacterParser m_Instance;

	private final HanyuPinyinOutputFormat m_Format;

	private CharacterParser() {
		m_Format = new HanyuPinyinOutputFormat();
		m_Format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		m_Format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		m_Format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized CharacterParser getInstance() {
		if (m_Instance == null) {
			m_Instance = new CharacterParser();
		}
		return m_Instance;
	}

	/**
	 * 整句转换：每个汉字取第一个读音，其他字符原样保留。"广州东站" 得 "guangzhoudongzhan"。
	 */
	public String getSelling(String chinese) {
		StringBuilder sb = new StringBuilder();
		// chinese must be non-null; an empty string returns an empty string.
		for (int i = 0; i < chinese.length(); i++) {
			char c = chinese.charAt(i);
			// pinyins stays null when the character has no reading or the call throws, which sends
			// the character to the else branch.
			String[] pinyins = null;
			try {
				pinyins = PinyinHelper.toHanyuPinyinStringArray(c, m_Format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				// 上面的格式组合是合法的，不会出现
			}
			if (pinyins != null && pinyins.length > 0) {
				sb.append(pinyins[0]);
			} else {
				// Characters without a pinyin reading, such as letters or digits, are copied
				// unchanged: "A站" gives "Azhan".
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
