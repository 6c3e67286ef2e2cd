/*
 * Holds one layer of an architecture: a knowledge base of frames and a set of agencies stored by
 * key. init(Object) must be called before any other method, because it creates the knowledge base
 * and the agency map, and the no-argument init always throws. Each added agency is told of this
 * layer, and when the layer joins an architecture it passes that event on to every agency it
 * holds. Lookups by agency key then reach resources, so invoke_layer_command sends a command
 * through an agency to one of its resources.
 */
package com.dalvelor.frame.architecture;

import com.dalvelor.frame.Frame;
import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.knowledgebase.FrameKnowledgeBase;
import com.dalvelor.frame.knowledgebase.SimpleFrameKnowledgeBase;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class FrameLayer extends ArchitectureObject {
    SimpleFrameKnowledgeBase knowledge_base;
    public Object architecture_key;
    /**
     * Keys are unique because add_agency rejects a second agency whose key is already present.
     */
    public Map<Object, Agency> agency;

    @Override
    public void init() { throw new ArchitectureException("must use supported init."); }
    public void init(Object architecture_key) throws FrameRuntimeException {
        super.init();

        this.architecture_key = architecture_key;
        this.knowledge_base = new SimpleFrameKnowledgeBase();
        this.agency = new HashMap<Object, Agency>();
    }

    public FrameKnowledgeBase get_knowledge_base() { return this.knowledge_base; }
    public Object get_architecture_key() { return this.architecture_key; }

    /**
     * The frame is added only when contains reports it absent, so repeated calls with the same
     * frame leave one copy.
     */
    public void assure_in_knowledge_base(Frame frame) throws FrameRuntimeException {
        if(!this.knowledge_base.contains(frame)) {
            this.knowledge_base.add_frame(frame);
        }
    }

    /**
     * The duplicate check runs before the map changes, so the existing agency stays registered;
     * the new agency is notified only after it is stored.
     */
    public void add_agency(Agency agency) throws ArchitectureException {
        if(this.agency.containsKey(agency.get_layer_key()))
            throw new ArchitectureException("Domain already contains Agency with same key (" + agency.get_layer_key() + ")");
        this.agency.put(agency.get_layer_key(), agency);
        agency.__on_added_to_layer(this);
    }
    public void add(Agency agency) throws ArchitectureException { this.add_agency(agency); }

    /**
     * Removal goes by the agency's key, and a key that is not present leaves the map unchanged.
     * The agency's layer is cleared either way.
     */
    public void remove_agency(Agency agency) throws ArchitectureException {
        this.agency.remove(agency.get_layer_key());
        agency.set_layer(null);
    }
    public void remove(Agency agency) throws ArchitectureException { this.remove_agency(agency); }

    @Override
    protected void __on_added_to_architecture(Architecture architecture) throws ArchitectureException { 
        debug_log("FrameLayer on_added_to_architecture calling super.");
        // The superclass records the layer's own architecture before any agency is informed.
        super.__on_added_to_architecture(architecture);
        debug_log("FrameLayer on_added_to_architecture looping over agencies.");
        for(Agency d: this.get_agencies()) {
            debug_log("FrameLayer on_added_to_architecture informing agency (" + d.get_layer_key() + ").");
            d.__on_added_to_architecture(architecture);
            debug_log("FrameLayer on_added_to_architecture informing agency (" + d.get_layer_key() + ") done.");
        }
        debug_log("FrameLayer on_added_to_architecture done.");
    }

    /**
     * An unknown key throws instead of returning null, so get_resource and invoke_layer_command
     * can chain calls without null checks.
     */
    public Agency get_agency(Object key) throws ArchitectureException {
        Agency agent = this.agency.get(key);
        if(agent == null) throw new ArchitectureException("Agency (" + key + ") does not exist in Layer (" + this.get_architecture_key() + ")");
        return agent;
    }
    /**
     * This is the map's live values view, so agencies added or removed later show up in it.
     */
    public Collection<Agency> get_agencies() { return this.agency.values(); }
    public FrameResource get_resource(Object agency_key, Object resource_key) throws ArchitectureException {
        Agency agent = this.get_agency(agency_key);
        return agent.get_resource(resource_key);
    } 

    public Object invoke_layer_command(String agency_name, String resource_name, String command) {
        return get_agency(agency_name).invoke_agency_command(resource_name, command);
    }
}
