/*
 * Acts once: on the exact message "FileManager initialized" it lists the starting directory by
 * passing null to listDirectory. It then removes itself from the view's handler list, so later
 * messages skip it.
 */
package app.bridge;

import com.garsanix.GeckoView.MyGeckoView;
import com.garsanix.vr_desktop.Applications.FileManagerApplication;

import app.gecko.MessageHandler;

public final class FileManagerInitListener implements MessageHandler {
  public final FileManagerApplication application;
  public final MyGeckoView view;

  public FileManagerInitListener(FileManagerApplication app, MyGeckoView gecko) {
    application = app;
    view = gecko;
  }

  @Override
  public boolean accept(String messageCandidate) {
    if (!messageCandidate.equals("FileManager initialized")) return false;

    application.listDirectory(null);

    view.messageHandlers.remove(this);

    return true;
  }
}
