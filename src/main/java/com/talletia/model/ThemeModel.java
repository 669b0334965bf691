/*
 * Plain holder for a theme's id, title and cover image.
 */
package com.talletia.model;

public class ThemeModel
{
	public String id;
	public String title;
	public String cover_image;
	public ThemeModel()
	{
	}
}
