/*
 * Closes the reader from PdfReader.getCurrentReader() when run, skipping null; PdfReaderActivity
 * posts it 30 s after a failed license check.
 */
package com.evdarix.lib.pdfreader.ui;

import com.evdarix.lib.pdfreader.PdfReader;

public class DelayedReaderCloser
  implements Runnable
{
  public DelayedReaderCloser() {}
  
  public void run()
  {
    PdfReader localPdfReader = PdfReader.getCurrentReader();
    if (localPdfReader != null) {
      localPdfReader.close();
    }
  }
}
