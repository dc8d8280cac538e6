package com.calmetix.torvovio.ui.detector;

/**
 * How the glyphs of a read price line are laid out: all of one height (STANDART), or with the
 * fraction digits drawn smaller above the comma position (ABOVE_THE_COMMA).
 */
public enum LineLayoutType {
  STANDART,
  ABOVE_THE_COMMA
}
