// Stand-in for the FancyGifDialog library (com.shashank.sony.fancygifdialoglib): callback for
// the dialog's positive or negative button.
package com.shashank.sony.fancygifdialoglib;

public interface FancyGifDialogListener {
    void OnClick();
}
