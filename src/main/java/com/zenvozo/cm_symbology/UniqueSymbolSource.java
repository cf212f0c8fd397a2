/*
 * Points a symbol source at one slot of a unique-value symbol assigner: either its default entry
 * or the entry at a given index. The constructor that is used fixes which one, and obtainSymbol
 * and setSymbol both read and write that same slot.
 */
package com.zenvozo.cm_symbology;

import com.zenvozo.carrymap.sdk.carto.UniqueValueSymbolAssigner;
import com.zenvozo.carrymap.sdk.display.Symbol;
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer;

public class UniqueSymbolSource extends SymbolSource<UniqueValueSymbolAssigner>
{
	private static final long serialVersionUID = -6428418398111092657L;

	private int index;

	private final boolean isDefault;

	public UniqueSymbolSource(GPKGMapLayer layer, UniqueValueSymbolAssigner symbolAssigner)
	{
		super(layer, symbolAssigner);

		// -1 marks that no index applies, since a default source never reads it.
		this.index = -1;
		this.isDefault = true;
	}

	public UniqueSymbolSource(GPKGMapLayer layer, UniqueValueSymbolAssigner symbolAssigner, int index)
	{
		super(layer, symbolAssigner);

		this.index = index;
		this.isDefault = false;
	}

	/**
	 * Has no effect on a source built as default, because its isDefault stays true.
	 */
	public void setIndex(int index)
	{
		this.index = index;
	}

	@Override
	protected Symbol obtainSymbol(UniqueValueSymbolAssigner symbolAssigner)
	{
		if(isDefault)
			return symbolAssigner.getDefaultEntrySymbol();
		else
			return symbolAssigner.getEntrySymbol(index);
	}

	@Override
	protected void setSymbol(UniqueValueSymbolAssigner symbolAssigner, Symbol symbol)
	{
		if(isDefault)
			symbolAssigner.setDefaultEntrySymbol(symbol);
		else
			symbolAssigner.setEntrySymbol(index, symbol);
	}

}
