/*
 * Represents a .kmz or .kml file in the explorer. The nested Builder accepts either type name
 * case-insensitively, wraps the source in a FileSource when needed and creates the item, which is
 * what lets getSource and getFile treat the source as a file. The item shows a fixed bundled icon
 * as its preview and its file name in light gray, and it is shared as a plain file.
 */
package com.zenvozo.cm_types;

import android.graphics.Bitmap;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.ade.core.util.bitmap.BitmapSize;
import com.zenvozo.ade.core.util.bitmap.BitmapUtils;
import com.zenvozo.carrymap.controls.core.explorer2.ItemBuilder;
import com.zenvozo.carrymap.controls.core.explorer2.item.ItemImpl;
import com.zenvozo.carrymap.controls.core.explorer2.item.Preview;
import com.zenvozo.carrymap.controls.core.explorer2.source.FileSource;
import com.zenvozo.carrymap.controls.core.explorer2.source.Source;

import java.io.File;

public final class KMZItem extends ItemImpl implements ShareItem {
	public static final String TYPE = "kmz";
//вот здесь описываются поддержимваемые расрешения
	public static final String KML_TYPE = "kml";

	protected KMZItem(Source source) {
		super(source);
	}

	/**
	 * The cast holds only when the item was built from a FileSource, which Builder.build ensures
	 * by wrapping any other source.
	 */
	@Override
	public FileSource getSource() {
		return (FileSource) super.getSource();
	}

	public File getFile() {
		return getSource().getFile();
	}

	@Override
	public Preview loadPreview(int width, int height) {
		// The preview never reads the file. The bundled icon is decoded sampled down to the
		// requested size.
		BitmapSize size = new BitmapSize(width, height);
		Bitmap bitmap = BitmapUtils.decodeSampled(ADE.getResources(),
				R.drawable.img_catalog_file_kmz, size);

		return new Preview(bitmap, true);
	}

	@Override
	public CharSequence getName() {
		int color = ADE.getColor(R.color.text_gray_light);
		return getSource().getSpannableName(color);
	}

	public static class Builder implements ItemBuilder {
		@Override
		public boolean isSuitable(Source source) {
			return KMZItem.TYPE.equalsIgnoreCase(source.getType())
					|| KMZItem.KML_TYPE.equalsIgnoreCase(source.getType());
		}

		@Override
		public KMZItem build(Source source) {
			// An unsuitable source yields null rather than an exception, so callers must check the
			// result.
			if (!isSuitable(source))
				return null;

			Source fileSource = source instanceof FileSource ? source
					: new FileSource(source);
			return new KMZItem(fileSource);
		}

		private static final long serialVersionUID = 447764393911287109L;
	}

	@Override
	public String getShareType() {
		return SHARE_TYPE_FILE;
	}
}
