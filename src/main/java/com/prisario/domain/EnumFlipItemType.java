/*
 * Maps flip-item type names to NEWS, VIDEO, NOVEL or UNKOWN, each with a numeric code. Matching
 * ignores case.
 */
package com.prisario.domain;

public enum EnumFlipItemType {
	NEWS(1, "news"), VIDEO(2, "video"), NOVEL(3, "novel"), UNKOWN(0, "unkown");

	private int typeNo;
	private String typeName;

	private EnumFlipItemType(int typeNo, String typeName) {
		this.typeNo = typeNo;
		this.typeName = typeName;
	}

	public int getTypeNo() {
		return this.typeNo;
	}

	public String getTypeName() {
		return this.typeName;
	}

	/**
	 * Checks the names in order: news, video, then novel. For example, "VIDEO" gives VIDEO. Null
	 * or any other text gives UNKOWN, because equalsIgnoreCase(null) is false.
	 */
	public static EnumFlipItemType getType(String type) {
		EnumFlipItemType flipType;
		if (isNews(type))
			flipType = NEWS;
		else if (isVideo(type))
			flipType = VIDEO;
		else if (isNovel(type))
			flipType = NOVEL;
		else {
			flipType = UNKOWN;
		}
		return flipType;
	}

	public static boolean isNews(String type) {
		return NEWS.getTypeName().equalsIgnoreCase(type);
	}

	public static boolean isVideo(String type) {
		return VIDEO.getTypeName().equalsIgnoreCase(type);
	}

	public static boolean isNovel(String type) {
		return NOVEL.getTypeName().equalsIgnoreCase(type);
	}
}
