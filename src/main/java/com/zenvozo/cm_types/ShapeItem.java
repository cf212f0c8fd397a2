/*
 * Represents a .zip file item in the explorer. The Builder matches the type "zip"
 * case-insensitively and wraps the source in a FileSource, which getSource and getFile rely on.
 * The preview is a fixed bundled icon, and the item is shared as a plain file.
 */
package com.zenvozo.cm_types;

import android.graphics.Bitmap;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.carrymap.controls.core.explorer2.ItemBuilder;
import com.zenvozo.carrymap.controls.core.explorer2.item.ItemImpl;
import com.zenvozo.carrymap.controls.core.explorer2.item.Preview;
import com.zenvozo.carrymap.controls.core.explorer2.source.FileSource;
import com.zenvozo.carrymap.controls.core.explorer2.source.Source;
import com.zenvozo.web_utils.util.bitmap.BitmapSize;
import com.zenvozo.web_utils.util.bitmap.BitmapUtils;

import java.io.File;

public class ShapeItem extends ItemImpl implements ShareItem {
	public static final String TYPE = "zip";

	protected ShapeItem(Source source) {
		super(source);
	}

	@Override
	public FileSource getSource() {
		return (FileSource) super.getSource();
	}

	public File getFile() {
		return getSource().getFile();
	}

	@Override
	public Preview loadPreview(int width, int height) throws InterruptedException {
		// The file itself is never read. This uses the web_utils bitmap helpers, unlike the ade
		// helpers used by the other items.
		BitmapSize size = new BitmapSize(width, height);
		Bitmap bitmap = BitmapUtils.decodeSampled(ADE.getResources(),
				R.drawable.img_catalog_file_shpzip, size);

		return new Preview(bitmap, true);
	}

	@Override
	public String getShareType() {
		return SHARE_TYPE_FILE;
	}

	public static class Builder implements ItemBuilder {
		@Override
		public boolean isSuitable(Source source) {
			return ShapeItem.TYPE.equalsIgnoreCase(source.getType());
		}

		@Override
		public ShapeItem build(Source source) {
			// An unsuitable source yields null, so callers must check the result.
			if (!isSuitable(source))
				return null;

			Source fileSource = source instanceof FileSource ? source
					: new FileSource(source);
			return new ShapeItem(fileSource);
		}

		private static final long serialVersionUID = 447764393911287109L;
	}
}
