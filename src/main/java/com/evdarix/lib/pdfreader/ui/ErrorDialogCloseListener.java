/*
 * Closes the reader from PdfReader.getCurrentReader(), if any, for any button or index;
 * PdfReaderActivity sets it as the positive button of its license error dialog.
 */
package com.evdarix.lib.pdfreader.ui;

import android.content.DialogInterface;

import com.evdarix.lib.pdfreader.PdfReader;

public class ErrorDialogCloseListener
  implements DialogInterface.OnClickListener
{
  public ErrorDialogCloseListener() {}
  
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    PdfReader localPdfReader = PdfReader.getCurrentReader();
    if (localPdfReader != null) {
      localPdfReader.close();
    }
  }
}
