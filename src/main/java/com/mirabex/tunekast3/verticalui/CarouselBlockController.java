package com.mirabex.tunekast3.verticalui;

/**
 * Controller of a carousel block; its cells reach the activity and VerticalUi through its factory.
 */
public class CarouselBlockController {

	/**
	 * Set at construction; the controller never swaps its factory.
	 */
	private final BlockFactory factory;

	public CarouselBlockController(BlockFactory factory) {
		this.factory = factory;
	}

	public BlockFactory getFactory() {
		return this.factory;
	}
}
