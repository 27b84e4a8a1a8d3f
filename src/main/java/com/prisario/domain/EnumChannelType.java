/*
 * Maps channel type codes to WEB (1) and ELITE (2). Comparisons take an int, a numeric string or
 * another constant. String forms parse with Integer.valueOf, so a non-numeric string throws
 * NumberFormatException. An empty or null string gives false from eq and WEB from convert.
 */
package com.prisario.domain;

import android.text.TextUtils;

public enum EnumChannelType {
	WEB(1), ELITE(2);

	private int typeNo;

	private EnumChannelType(int typeNo) {
		this.typeNo = typeNo;
	}

	public int getTypeNo() {
		return this.typeNo;
	}

	public boolean eq(int typeNo) {
		return this.typeNo == typeNo;
	}

	public boolean eq(String typeNo) {
		if (TextUtils.isEmpty(typeNo)) {
			return false;
		}

		return eq(Integer.valueOf(typeNo).intValue());
	}

	public boolean eq(EnumChannelType type) {
		return (type != null) && (this.typeNo == type.getTypeNo());
	}

	/**
	 * Any unknown code falls back to WEB; for example, 3 gives WEB and 2 gives ELITE.
	 */
	public static EnumChannelType convert(int typeNo) {
		EnumChannelType type;
		switch (typeNo) {
		case 1:
			type = WEB;
			break;
		case 2:
			type = ELITE;
			break;
		default:
			type = WEB;
		}

		return type;
	}

	public static EnumChannelType convert(String typeNo) {
		if (TextUtils.isEmpty(typeNo)) {
			return WEB;
		}

		return convert(Integer.valueOf(typeNo).intValue());
	}
}
