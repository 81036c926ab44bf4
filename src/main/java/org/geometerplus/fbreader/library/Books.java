package org.geometerplus.fbreader.library;

/**
 * A cell of the bookshelf grid: the book's cursor position and its title.
 */
public class Books {
	public int position;
	private String book_name;

	public String getBook_name() {
		return book_name;
	}

	public void setBook_name(String book_name) {
		this.book_name = book_name;
	}
}
