// Stand-in for the BoomMenu library (com.nightonke.boommenu): how the circle buttons are laid
// out when the menu opens. SC_n_1 is one row of n buttons, SC_4_2 a 2x2 grid.
package com.nightonke.boommenu.BoomButtons;

/**
 * The library defines many more placements than these five.
 */
public enum ButtonPlaceEnum {
    SC_1(1),
    SC_2_1(2),
    SC_3_1(3),
    SC_4_1(4),
    SC_4_2(2);

    private final int columns;

    ButtonPlaceEnum(int columns) {
        this.columns = columns;
    }

    public int getColumns() {
        return columns;
    }
}
