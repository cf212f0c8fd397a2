/*
 * Keeps basemap sources of two kinds: built-in defaults read from parallel resource arrays, and
 * user-added sources persisted in a private preferences file as serialized strings. put, get,
 * contains and delete all key by the source's name, so two sources with the same name share one
 * entry. Reading stored sources back also prunes any entry that no longer deserializes.
 */
package com.zenvozo.cm_library;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.zenvozo.ade.core.manager.Manager;
import com.zenvozo.ade.core.util.stream.SerializableUtils;
import com.zenvozo.ade.core.util.ui.UiUtils;
import com.zenvozo.carrymap.controls.core.explorer2.source.Source;
import com.zenvozo.carrymap.controls.core.explorer2.source.SourceImpl;
import com.zenvozo.carrymap.sdk.util.SDKUtils;
import com.zenvozo.cm_types.Substrate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SubstrateManager extends Manager {

	private SharedPreferences substrateSharedPreferences;

	public SubstrateManager(Context context) {
		super(context);
		// Private preferences file named SubstrateSources; each key is a source name and each
		// value a serialized Source.
		substrateSharedPreferences = getSharedPreferences("SubstrateSources", Context.MODE_PRIVATE);
	}

	/**
	 * 加载默认底图
	 * @throws InterruptedException
	 * */
	public List<Substrate> loadDefaultItems() throws InterruptedException {
		// Runs on the gallery's scan thread too. Interruption is checked before each item and
		// surfaces as InterruptedException.

		String[] url = getResources().getStringArray(R.array.substrate_url);
		String[] type = getResources().getStringArray(R.array.substrate_type);
		String[] name = getResources().getStringArray(R.array.substrate_name);
		String[] thumbnail = getResources().getStringArray(R.array.substrate_thumbnail);
		List<Substrate> items = new ArrayList<>();
		// The four arrays are parallel: entry i of url, type, name and thumbnail describes one
		// default basemap, so the other three need at least as many entries as url.
		for (int i = 0 ; i < url.length ; i++){
			SDKUtils.assertThreadInterrupted();
			SourceImpl source = new SourceImpl(url[i], type[i]);
			// The thumbnail string is looked up as a drawable resource name to get its id.
			int id = UiUtils.deserializeResource(getContext(), new Pair<>(thumbnail[i], "drawable"));
			items.add(new Substrate(source, name[i], id));
		}
		return items;
	}

	/**
	 * 将数据以<底图数据源名字, 底图数据源>的方式存储
	 * @param source 底图数据源
	 * */
	public void put(Source source) {
		// Keyed by name, so a source with an existing name replaces the stored one; apply writes
		// asynchronously.
		substrateSharedPreferences.edit().putString(source.getName(), SerializableUtils.toStringUnsafe(source)).apply();
	}


	/**
	 * 根据名字读取存储的底图数据源
	 * @param sourceName 底图数据源名字
	 * @return 底图数据源
	 * */
	public Source get(String sourceName) {
		// A name never stored makes getString return null, which is then passed to the
		// deserializer.
		return SerializableUtils.fromStringUnsafe(Source.class, substrateSharedPreferences.getString(sourceName, null));
	}


	/**
	 * 获取所有之前存储过的底图数据源
	 * @return 存储过的所有底图数据源
	 * */
	public List<Substrate> getAllNonDefaultItems() {
		List<Substrate> substrates = new ArrayList<>();
		Map<String, ?> all = substrateSharedPreferences.getAll();
		// One editor collects removals of entries that fail, including non-string values rejected
		// by the cast, and applies them once after the loop, so later reads no longer see them.
		SharedPreferences.Editor e = substrateSharedPreferences.edit();
		for (Map.Entry<String, ?> entry : all.entrySet()) {
			try {
				Source source = SerializableUtils.fromString(Source.class, (String) entry.getValue());
				// Stored items take the source's own name as title and get no thumbnail argument,
				// unlike the defaults.
				substrates.add(new Substrate(source, source.getName()));
			} catch (Exception ex) {
				e.remove(entry.getKey());
			}
		}
		e.apply();
		return substrates;
	}

	/**
	 * 查询底图数据源是否存在
	 * @param source 底图数据源
	 * @return true/false
	 * */
	public boolean contains(Source source) {
		return substrateSharedPreferences.contains(source.getName());
	}

	/**
	 * 删除底图数据源
	 * @param source 底图数据源
	 * @return true/false
	 * */
	public boolean delete(Source source) {
		// Returns false and writes nothing when no entry has the source's name.
		if (!contains(source)) {
			return  false;
		}
		substrateSharedPreferences.edit().remove(source.getName()).apply();
		return true;
	}
}
