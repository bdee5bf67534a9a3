/*
 * Reads a DumpFile whose images are SWT Images from a workspace file. FORMAT decodes images with
 * the current display and encodes them as PNG. readFromFile opens and buffers the file's contents,
 * then passes them with FORMAT to DumpFile.readFromStream.
 */
package com.torlelin.stae.editors;

import com.torlelin.cloud.v2.dump.DumpFile;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;

public class Dump {

  public static final DumpFile.ImageFormat<Image> FORMAT = new DumpFile.ImageFormat<Image>() {
    @Override
    public Image readImage(InputStream stream) {
      return new Image(Display.getCurrent(), stream);
    }

    @Override
    public void writeImage(Image image, OutputStream stream) {
      ImageLoader loader = new ImageLoader();
      loader.data = new ImageData[] {image.getImageData()};
      // The image is always saved as PNG, whatever format it was first loaded from.
      loader.save(stream, SWT.IMAGE_PNG);
    }
  };

  public static DumpFile<Image> readFromFile(IFile file)
      throws CoreException, IOException {
    // Both streams are closed in reverse order when the method returns or throws.
    try (InputStream source = file.getContents();
        InputStream stream = new BufferedInputStream(source)) {
      return DumpFile.readFromStream(FORMAT, stream);
    }
  }
}
