package uk.co.zalnovik.fireballUI;

import android.graphics.Bitmap;

/**
 * One cell of a GridBaseView3 grid: its id from the ids table, its place in the grid, its pixel
 * rectangle in the view, and the images drawn on it.
 */
public class GridSquareBase {

	/* Id from the ids table; several cells may share one (the checkers border is all -1) */
	public short id;

	/* Column and row in gridDefinition */
	public short gridPosX, gridPosY;

	/* Pixel rectangle in view coordinates */
	public short posX, posY, sizeX, sizeY;

	/* Type given with the floater image; -1 when there is none */
	public short floaterTypeID = -1;

	/* Image layers, drawn in this order; null when empty */
	Bitmap baseImage, floaterImage, extraImage;
}
