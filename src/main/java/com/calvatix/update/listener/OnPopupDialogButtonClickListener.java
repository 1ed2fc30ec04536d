/*
 * Told which bean was shown when the update dialog's confirm or cancel button is pressed.
 */
package com.calvatix.update.listener;

import com.calvatix.update.bean.CalvatixUpdateBean;

public interface OnPopupDialogButtonClickListener {
    void onConfirm(CalvatixUpdateBean updateBean);

    void onCancel(CalvatixUpdateBean updateBean);
}
