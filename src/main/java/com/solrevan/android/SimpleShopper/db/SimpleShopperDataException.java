/*
 * Checked exception that the data adapter throws when the database is not open; each constructor
 * passes its message and cause unchanged to Exception.
 */
package com.solrevan.android.SimpleShopper.db;

public class SimpleShopperDataException extends Exception {

	private static final long serialVersionUID = 1L;

	public SimpleShopperDataException() {
		super();
	}

	public SimpleShopperDataException(String detailMessage) {
		super(detailMessage);
	}

	public SimpleShopperDataException(Throwable throwable) {
		super(throwable);
	}

	public SimpleShopperDataException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
