// Stand-in for the BoomMenu library (com.nightonke.boommenu): how the small dots ("pieces")
// are arranged on the closed menu button. DOT_n_1 is one row of n dots, DOT_4_2 a 2x2 square.
package com.nightonke.boommenu.Piece;

/**
 * The library defines many more piece layouts, including ham and share ones.
 */
public enum PiecePlaceEnum {
    DOT_1(1, 1),
    DOT_2_1(2, 2),
    DOT_3_1(3, 3),
    DOT_4_1(4, 4),
    DOT_4_2(4, 2);

    private final int count;
    private final int columns;

    PiecePlaceEnum(int count, int columns) {
        this.count = count;
        this.columns = columns;
    }

    public int getCount() {
        return count;
    }

    public int getColumns() {
        return columns;
    }
}
