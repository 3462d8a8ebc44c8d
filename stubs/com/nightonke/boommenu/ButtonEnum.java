// Stand-in for the BoomMenu library (com.nightonke.boommenu): the kind of buttons a
// BoomMenuButton shows when it opens. Only simple circle buttons are supported.
package com.nightonke.boommenu;

/**
 * The library also has text and ham button kinds.
 */
public enum ButtonEnum {
    SimpleCircle
}
