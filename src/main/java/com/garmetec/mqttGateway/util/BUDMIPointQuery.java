package com.garmetec.mqttGateway.util;

import com.tridium.json.JSONWriter;
import com.tridiumx.jsonToolkit.outbound.schema.query.QueryResultHolder;
import com.tridiumx.jsonToolkit.outbound.schema.query.style.BQueryResultWriter;
import com.tridiumx.jsonToolkit.outbound.schema.support.JsonSchemaNameUtil;
import com.tridiumx.jsonToolkit.outbound.schema.support.JsonSchemaUtil;

import java.util.concurrent.atomic.AtomicInteger;

import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Query result writer that writes each result row as a JSON object keyed by
 * the value of its first column, using UDMI-style point names as keys.
 */
@NiagaraType(agent = @AgentOn(types = { "jsonToolkit:JsonSchemaBoundQueryResult" }))
public class BUDMIPointQuery extends BQueryResultWriter
{
	@Override
	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BUDMIPointQuery.class);
	
	/** Return a text summary of the component's current state. */
	public BString previewText()
	{
		return BString.make( "UdmiPointQuery" );
	}
	
	/**
	 * The implementation of the method of same name invoked during service
	 * writing to query-results.
	 */
	@Override
	public void appendJson( JSONWriter json, QueryResultHolder result )
	{
		json.object();
		try
		{
			// For each row, the first column's value becomes the key of a nested object and the
			// other columns become its members. For example, a row (name "Zone Temp", value 21.5)
			// gives "zone_temp": {"value": 21.5}.
			result.getResultList().forEach( ( map ) ->
			{
				AtomicInteger rowCount = new AtomicInteger();
				try
				{
					map.forEach(( key, value ) -> {
						if( rowCount.get() == 0 )
						{
							JsonSchemaNameUtil.writeKey( getBoundQueryResult(), json,
									fixPointName(value.toString((Context)null)) );
							json.object();
							rowCount.getAndIncrement();
						}
						else
						{
							JsonSchemaNameUtil.writeKey( getBoundQueryResult(), json, fixPointName(key) )
									/**
									 * Note using JsonSchemaUtil for value payload.
									 */
									.value( JsonSchemaUtil.toJsonType( value,
											getSchema().getConfig() ) );
						}
					});
				}
				finally
				{
					// Closes the nested object only if the first column opened it, so an empty row
					// writes nothing.
					if( rowCount.get() > 0 )
					{
						json.endObject();
					}
				}
			} );
			// Ensure children, regardless of native slots, are processed
			processChildJsonMembers( json, true );
		}
		finally
		{
			// Closing in finally keeps the outer object balanced even when a row throws.
			json.endObject();
		}
	}
	
	/** Converts an escaped slot name into a lowercase name with runs of other characters replaced by '_'. */
	public String fixPointName(String name) {
		// For example, "Zone$20Temp-1" unescapes to "Zone Temp-1" and becomes "zone_temp_1".
		return SlotPath.unescape(name).toLowerCase().replaceAll("[^a-zA-Z0-9]+", "_");
	}
}
