package com.velnemex.fransat.ui.popups;

/**
 * The recommended airings given under "extraListSpideo", titled "extraTitle".
 */
public class SpideoListPopupActivity extends RediffusionsPopupActivity {

    @Override
    protected String getListExtra() {
        return "extraListSpideo";
    }
}
