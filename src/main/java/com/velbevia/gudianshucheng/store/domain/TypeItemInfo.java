/*
 * Holds a fixed name and description for one category row, set only in the constructor and read
 * through the two getters.
 */
package com.velbevia.gudianshucheng.store.domain;

/**
 * A book type of the category list.
 */
public class TypeItemInfo {

	private String name;
	private String description;

	public TypeItemInfo(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
