// Stand-in for the BoomMenu library (com.nightonke.boommenu): called with the index of the
// boom button that was tapped (the order in which its builder was added).
package com.nightonke.boommenu.BoomButtons;

public interface OnBMClickListener {
    void onBoomButtonClick(int index);
}
