/*
 * Plain holder for an update's path and its message text.
 */
package com.talletia.model;

public class UpdateModel {
	public String path;
	public String message;
	public UpdateModel()
	{}

}
