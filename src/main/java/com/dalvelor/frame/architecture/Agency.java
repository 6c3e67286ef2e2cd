/*
 * Holds FrameResources keyed by each resource's agency key and joins at most one FrameLayer,
 * reaching its Architecture only through that layer. The one-argument init must be used. set_layer
 * then attaches the agency and, when the layer already has an architecture, passes it down.
 * Commands travel from invoke_agency_command through get_resource to the named resource.
 */
package com.dalvelor.frame.architecture;

import com.dalvelor.frame.reflect.field.MapField;
import com.dalvelor.frame.reflect.field.ObjectField;

public class Agency extends ArchitectureObject
{
	/**
	 * Null until set_layer; get_layer throws while it stays null.
	 */
	FrameLayer layer = null;
	
	public final ObjectField<String> layer_key = new ObjectField<String>(this);
	public final MapField<String, FrameResource> resource = new MapField<String, FrameResource>(this);

	@Override
	public void init() { throw new ArchitectureException("must use supported init."); }
	public void init(String layer_key)	{ super.init(); this.layer_key.set(layer_key); }
	
	/**
	 * A non-null layer is refused while one is already set, even the same one; null always
	 * detaches.
	 */
	public void set_layer(FrameLayer layer) throws ArchitectureException
	{
		if (layer != null && this.layer != null) { throw new ArchitectureException("Agency ("+this.get_layer_key()+") already exists within a Layer"); }
		this.layer = layer;

		Architecture architecture = null;
		// If the layer has no architecture yet, the exception is swallowed and the agency gets its
		// architecture later. A cleared layer has none.
		if (layer != null) { try { architecture = layer.get_architecture(); } catch (ArchitectureException e) { } }
		// This ends in set_architecture, which throws if a different architecture is already set.
		if (architecture != null) { this.__on_added_to_architecture(architecture); }
	}
	
	public FrameLayer get_layer() throws ArchitectureException
	{
		if (this.layer == null) { throw new ArchitectureException("Agency (" + this.get_layer_key() + ") has not yet been added to a Layer"); }
		return this.layer; 
	}

	@Override
	public Architecture get_architecture() throws ArchitectureException { return get_layer().get_architecture(); }

	public String get_layer_key() { return this.layer_key.get(); }

	/**
	 * The agency is set first because the map key is read from the resource afterwards.
	 */
	public void add_resource(FrameResource resource)				{ resource.set_agency(this); this.resource.put(resource.get_agency_key(), resource); }
	public void remove_resource(FrameResource resource)				{ this.resource.remove(resource.get_agency_key()); }

	public FrameResource get_resource(Object agency_key) throws ArchitectureException
	{
		FrameResource resource = this.resource.get(agency_key);
		if (resource == null) { throw new ArchitectureException("Resource ("+agency_key+") does not exist in Agency ("+this.get_layer_key()+")"); }
	    return resource;
	}
	
	protected void __on_added_to_layer(FrameLayer layer) throws ArchitectureException { this.set_layer(layer); }

	public Object invoke_agency_command(String resource_name, String command) { return get_resource(resource_name).invoke_resource_command(command);  }
}
