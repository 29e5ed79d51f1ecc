/*
 * Category a markup reports through getMarkupType.
 */
package com.dalvelia.markup.markups;

public enum MarkupType {
    Patient,
    Technique,
    Markup,
    UserInterface;
}
