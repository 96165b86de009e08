/*
 * Streams an XML document of changeset, bounds, node, way and relation elements with StAX and
 * turns each into an inner object passed to a Callback; the whole parse runs inside the OsmRaw
 * constructor. A node, way or relation start tag opens a current object (oo), and a changeset
 * start tag opens a current changeset (cs). Nested nd, member and tag elements attach to whichever
 * is open, and the matching end tag hands it to the callback and clears it. Each inner object
 * reads its attributes through the XmlObject constructor, which calls the subclass's
 * handleAttibute once per attribute. Diagnostics and final counts go to an OsmOut, which also gets
 * the stream reader so it can report positions.
 */
package norbebex.util.osm;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

/**
 * Instances hold no state; constructing one performs the parse, and callers get their results only
 * through the callbacks it fires.
 */
public class OsmRaw {
    
    /**
     * Reads events from in until the reader has no more, calling callback synchronously as
     * elements complete, then prints the totals. A null out is replaced by a no-op sink so later
     * println calls need no checks. in is left open; main closes the underlying stream itself.
     */
    public OsmRaw(Callback callback, BufferedInputStream in, OsmOut out) throws IOException, XMLStreamException {
        if(out == null) {
            out = new NullOsmOut();
        }
        // ignoreThem lists start tags accepted silently; any other start tag not handled below
        // aborts the parse. ignoreThemEnd lists end tags that need no action, so they are not
        // logged as unknown.
        Set<String> ignoreThem = new HashSet<>();
        ignoreThem.add("osm");
        Set<String> ignoreThemEnd = new HashSet<>();
        ignoreThemEnd.add("osm");
        ignoreThemEnd.add("bound");
        ignoreThemEnd.add("bounds");
        ignoreThemEnd.add("nd");
        ignoreThemEnd.add("member");
        ignoreThemEnd.add("tag");
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // Turns external entities off so the parser does not resolve or expand them from outside
        // the input.
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader streamReader = factory.createXMLStreamReader(in);
        // Gives the reader to out before parsing so its println can report the current input
        // position.
        out.setSteamReader(streamReader);
        // Running totals printed after the loop. Nodes, ways and relations are counted at their
        // end tags, so an entity whose end tag never arrives is not counted.
        int changesetCount = 0;
        int changesetTagCount = 0;
        int nodeCount = 0;
        int nodeTagCount = 0;
        int wayCount = 0;
        int wayNodeCount = 0;
        int wayTagCount = 0;
        int relationCount = 0;
        int relationTagCount = 0;
        // oo is the node, way or relation whose end tag is still pending and cs the open
        // changeset; both are null between elements, and nested nd, member and tag elements find
        // their parent through them.
        OsmObject oo = null;
        Changeset cs = null;
        try {
            while(streamReader.hasNext()) {
                int eventType = streamReader.next();
                String name;
                switch(eventType) {

                    case XMLEvent.START_ELEMENT: {
                        name = streamReader.getLocalName();
                        if("bounds".equals(name)) {
                            if(oo != null) { // error
                                out.println("Just wrong. " + oo);
                            }
                            // Bounds have no children, so they are delivered straight from the
                            // start tag instead of waiting for an end tag.
                            callback.handleBounds(new Bounds(streamReader, out));
                        }
                        else if("bound".equals(name)) {
                            if(oo != null) { // error
                                out.println("Just wrong. " + oo);
                            }
                            // The singular bound tag is handled exactly like bounds.
                            callback.handleBounds(new Bounds(streamReader, out));
                        }
                        else if("changeset".equals(name)) {
                            if(oo != null) { // error
                                out.println("Just wrong. " + oo);
                            }
                            // A changeset is counted at its start tag, unlike entities, but is
                            // delivered only at its end tag.
                            changesetCount++;
                            cs = new Changeset(streamReader, out);
                        }
                        else if("node".equals(name)) {
                            if(oo != null) { // error
                                // Starting a new entity while one is open drops the old one: it is
                                // printed here, then overwritten without reaching the callback or
                                // the counts.
                                out.println("Lost Entity: " + oo);
                            }
                            oo = new Node(streamReader, out);
                        }
                        else if("way".equals(name)) {
                            if(oo != null) { // error
                                out.println("Lost Entity: " + oo);
                            }
                            oo = new Way(streamReader, out);
                        }
                        else if("relation".equals(name)) {
                            if(oo != null) { // error
                                out.println("Lost Entity: " + oo);
                            }
                            oo = new Relation(streamReader, out);
                        }
                        else if("nd".equals(name)) {
                            // A node reference is kept only while a way is open.
                            // getSingleAttribute demands exactly one attribute named ref and
                            // otherwise throws IOException, which the catch below does not handle,
                            // so the parse ends without printing the counts.
                            if(oo instanceof Way) {
                                ((Way)oo).addNodeReference(getSingleAttribute(streamReader, "ref"));
                            } else {
                                // Outside a way the reference is parsed into a NodeRef only so it
                                // can be printed, then discarded.
                                out.println("Lost way ref! : " + new NodeRef(streamReader, out) + " / " + oo); 
                            }
                        }
                        else if("member".equals(name)) {
                            // The member is parsed before the parent check so it can still be
                            // printed when no relation is open.
                            Member member = new Member(streamReader, out);
                            if(oo instanceof Relation) {
                                ((Relation)oo).addMember(member);
                            } else {
                                out.println("Lost member ref! : " + member + " / " + oo); 
                            }
                        }
                        else if("tag".equals(name)) {
                            Tag t = new Tag(streamReader, out);
                            // The changeset is checked first, so a tag read while both cs and oo
                            // are set goes to the changeset. Only changeset tags are counted here;
                            // entity tags are summed from list sizes at each end tag.
                            if(cs != null) {
                                cs.addTag(t);
                                changesetTagCount += 1;
                            } else if(oo != null) {
                                oo.addTag(t);
                            } else {
                                out.println("Lost tag! : " + t + " / " + oo); 
                            }
                        } 
                        else if(ignoreThem.contains(name)) {
                        }
                        else {
                            // A start tag not handled above and not in ignoreThem is printed with
                            // all its attributes, then the RuntimeException stops the parse; it is
                            // not caught here, so the counts below are skipped.
                            out.println("start: " + streamReader.getLocalName());
                            int acount = streamReader.getAttributeCount();
                            for(int i=0; i<acount; i++) {
                                out.println("att[" + i + "]: " + streamReader.getAttributeLocalName(i) + 
                                        " = " + streamReader.getAttributeValue(i));
                            }
                            throw new RuntimeException("Unxpected structure.");
                        }
                    } break; // end start Element
        
                    case XMLEvent.END_ELEMENT: {
                        name = streamReader.getLocalName();
                        if("changeset".equals(name)) {
                            // Tags gathered since the start tag are already in cs.tags when the
                            // callback sees it; clearing cs afterwards sends later tags to oo
                            // again.
                            callback.handleChangeset(cs);
                            cs = null;
                        }
                        else if("osm".equals(name)) {
                            out.println("END");
                        }
                        else if("node".equals(name)) {
                            // A mismatched end tag is only logged, and oo stays in place for its
                            // own end tag.
                            if(oo instanceof Node) {
                                Node n = (Node)oo;
                                nodeCount++;
                                nodeTagCount += n.tags.size();
                                // The callback runs before oo is cleared and before the next event
                                // is read, so it sees the node with all its tags attached.
                                callback.handleNode(n);
                                oo = null;
                            } else { // error
                                out.println("Bad node end");
                            }
                        }
                        else if("way".contains(name)) {
                            if(oo instanceof Way) {
                                Way w = (Way)oo;
                                wayCount++;
                                // Sums the nd references kept by every way, e.g. two ways with 3
                                // and 5 refs give 8.
                                wayNodeCount += w.nodes.size();
                                wayTagCount += w.tags.size();
                                callback.handleWay(w);
                                oo = null;
                            } else { // error
                                out.println("Bad way end");
                            }
                        }
                        else if("relation".contains(name)) {
                            if(oo instanceof Relation) {
                                Relation r = (Relation)oo;
                                relationCount++;
                                // Relation members are kept in r.members but not counted; only
                                // tags add to a total.
                                relationTagCount += r.tags.size();
                                callback.handleRelation(r);
                                oo = null;
                            } else { // error
                                out.println("Bad relation end");
                            }
                        }
                        else if(ignoreThemEnd.contains(name)) {
                            
                        } else {
                            // Unknown end tags are logged but do not stop the parse.
                            out.println("end: " + streamReader.getLocalName());
                        }
                    } break; // end END Element
                    // Character content is ignored; every value read comes from attributes.
                    case XMLEvent.CHARACTERS: {
                    } break;
                    case XMLEvent.ENTITY_REFERENCE: {
                        out.println("eref: " + streamReader.getLocalName());
                    } break;

                    case XMLEvent.ATTRIBUTE: {
                        out.println("attribute: " + streamReader.getLocalName());
                    } break;

                    case XMLEvent.SPACE: {
                    } break; // content

                    // The loop ends on its own once hasNext turns false after this event.
                    case XMLEvent.END_DOCUMENT:
                        break;
                    default: {
                        out.println("UNK: " + eventType);
                    }
                }
            }
        }
        catch (XMLStreamException se) {
            // A stream error is only printed; the counts below then report what was parsed before
            // the failure.
            se.printStackTrace();
        }
        out.println("changesetCount: " + changesetCount);
        out.println("changesetTagCount: " + changesetTagCount);
        out.println("nodeCount: " + nodeCount);
        out.println("nodeTagCount: " + nodeTagCount);
        out.println("wayCount: " + wayCount);
        out.println("wayNodeCount: " + wayNodeCount);
        out.println("wayTagCount: " + wayTagCount);
        out.println("relationCount: " + relationCount);
        out.println("relationTagCount: " + relationTagCount);

    }
    
    /**
     * Parses the file named by the first argument, or standard input, with callbacks that do
     * nothing, so a run prints only diagnostics and the final counts.
     */
    public static void main(String[] args) throws Exception {
        Callback callback = new Callback() {
            public void handleChangeset(Changeset cs) {
            }
            public void handleBounds(Bounds b) {
            }
            public void handleNode(Node n) {
            }
            public void handleWay(Way w) {
            }
            public void handleRelation(Relation r) {
            }
        };
        
        OsmOut out = new OsmOut() {
            // Set through setSteamReader when the parse starts; until then println prints no
            // position.
            private XMLStreamReader reader;
            @Override
            public void setSteamReader(XMLStreamReader reader) {
                this.reader = reader;
            }
            public void println(String s) throws IOException {
                String l = "";
                if (reader != null) {
                    try {
                        // Prefixes each line with the reader's current input line, e.g. [line42];
                        // if the location lookup throws, a placeholder is used instead.
                        l = "["+"line" + reader.getLocation().getLineNumber()+"]";
                    } catch (Exception e) {
                        l ="[unknownLineNumber]";
                    }
                }
                System.out.println("OSM-output" + l + ": " + s);
            }
        };
        InputStream fin;
        if (args.length > 0 ){
            fin = new FileInputStream(args[0]);
        } else {
            fin = System.in;
        }
        new OsmRaw(callback, new BufferedInputStream(fin), out);
        // Closes the raw stream; the BufferedInputStream wrapper is not closed separately.
        fin.close();
    }
    
    /**
     * Sink for diagnostics; setSteamReader is called once before parsing so an implementation can
     * report the reader's position.
     */
    public interface OsmOut {
        void println(String s) throws IOException;
        void setSteamReader(XMLStreamReader reader);
    }
    
    /**
     * No-op sink used when the constructor receives a null out.
     */
    private class NullOsmOut implements OsmOut {
        @Override
        public void println(String s) {}

        @Override
        public void setSteamReader(XMLStreamReader reader) {}
    }
    
    /**
     * Receives parsed elements in document order, synchronously from the constructor; node, way,
     * relation and changeset calls come at their end tags, bounds at its start tag.
     */
    public interface Callback {
        void handleBounds(Bounds b);
        void handleChangeset(Changeset cs);
        void handleNode(Node n);
        void handleWay(Way w);
        void handleRelation(Relation r);
    }
    
    /**
     * Base for every parsed element: the constructor runs while the reader is on the start tag and
     * passes each attribute in order to handleAttibute. That call happens inside super(...),
     * before subclass field initializers run, so fields set by handleAttibute must be declared
     * without initializers or the initializer would overwrite them afterwards.
     */
    abstract class XmlObject {
        public XmlObject (XMLStreamReader reader, OsmOut out) throws IOException {
            int acount = reader.getAttributeCount();
            for(int i=0; i<acount; i++) {
                String key = reader.getAttributeLocalName(i);
                String value = reader.getAttributeValue(i);
                handleAttibute(key, value, out);
            }
        }
        /**
         * Returns true when the attribute was consumed. The constructor ignores the result; only
         * subclasses that chain to super.handleAttibute use it to decide whether to try their own
         * keys or report.
         */
        abstract boolean handleAttibute(String key, String value, OsmOut out) throws IOException;
        /**
         * Logs an attribute no handler accepted as key,value; a null out suppresses it.
         */
        void unhandled(String key, String value, OsmOut out) throws IOException {
            if(out != null) {
                out.println("Attribute: " + key + "," + value);
            }
        }
    }
        
    /**
     * Reads the only attribute of an element such as nd. Throws IOException if the element has
     * zero or several attributes, or if its one attribute has another name.
     */
    static String getSingleAttribute(XMLStreamReader reader, String name) throws IOException {
        int acount = reader.getAttributeCount();
        if(acount != 1 || !name.equals(reader.getAttributeLocalName(0))) {
            throw new IOException("Parse error.");
        }
        return reader.getAttributeValue(0);
    }
    
    class Tag extends XmlObject {
        /**
         * k and v stay null if the element lacks them.
         */
        String k;
        String v;
        public Tag(XMLStreamReader reader, OsmOut out) throws IOException {
            super(reader,out);
        }
        @Override
        boolean handleAttibute(String key, String value, OsmOut out) throws IOException {
            if("k".equals(key)) {
                k = value;
            } else if("v".equals(key)) {
                v = value;
            } else {
                unhandled(key, value, out);
                return false;
            }
            return true;
        }
        @Override
        public String toString() {
            return "Tag:{" + k + " = " + v + "}";
        }
    }
    
    class Changeset extends XmlObject {
        /**
         * Created in handleAttibute during super(...) and given no initializer so the values
         * survive construction; the null check after super covers a changeset with no attributes.
         */
        Map<String,String> attr;
        /**
         * This initializer runs after super(...), which is harmless because tags are only added by
         * addTag after construction.
         */
        List<Tag> tags = new ArrayList<Tag>();
        public Changeset(XMLStreamReader reader, OsmOut out) throws IOException {
            super(reader,out);
            if(attr == null) {
                attr = new HashMap<String,String>();
            }
            if(out != null) {
                // The checks below only log; the changeset is built whatever its attributes.
                String[] expected = {"id", "created_at", "num_changes", "open", };
                String[] optional = {"user", "uid", "closed_at", };
                String[] ll =       {"min_lon", "min_lat", "max_lon", "max_lat"};
                for(int i=0; i<expected.length; i++) {
                    if(attr == null || ! attr.containsKey(expected[i])) {
                        out.println("Changeset missing: " + expected[i]);
                    }
                }
                int l = 0;
                for(int i=0; i<ll.length; i++) {
                    if(attr != null && attr.containsKey(ll[i])) {
                        l += 1;
                    }
                }
                int opt = 0;
                for(int i=0; i<optional.length; i++) {
                    if(attr != null && attr.containsKey(optional[i])) {
                        opt += 1;
                    }
                }
                // && binds tighter than ||, so the last test reads l != 0 && l != 4: the four box
                // coordinates must be all present or all absent. The size test catches any key
                // outside the three lists and any missing expected key, e.g. four expected plus
                // user plus a full box gives 4+1+4 = 9, and a tenth unknown key makes 10 and is
                // reported.
                if(attr==null || attr.size() != (expected.length+opt+l) || l != 0 && l != 4) {
                    out.println("Changeset has unexpected things: " + this);
                }
            }
        }
        @Override
        boolean handleAttibute(String key, String value, OsmOut out) throws IOException {
            if(attr == null) {
                attr = new HashMap<String,String>();
            }
            // Every attribute is stored as text with no conversion or validation.
            attr.put(key, value);
            return true;
        }
        void addTag(Tag t) {
            tags.add(t);
        }
        @Override
        public String toString() {
            return "Changeset:{" + attr + "}";
        }
    }
    
    class Bounds extends XmlObject {
        /**
         * Created on the first coordinate attribute; left null when none is seen, so toString then
         * prints null.
         */
        double[] bounds; // {minlon,minlat,maxlon,maxlat}
        public Bounds (XMLStreamReader reader, OsmOut out) throws IOException {
            super(reader,out);
        }
        
        @Override
        boolean handleAttibute(String key, String value, OsmOut out) throws IOException {
            int idx = -1;
            // The box value is four comma-separated numbers, latitude first: minlat,minlon,maxlat,
            // maxlon. Each pair is swapped into bounds. Any other count leaves the attribute unused
            // and unreported.
            if("box".equals(key)) {
                String[] bb = value.split(",");
                if(bb.length != 4) {
                    return false;
                } 
                if(bounds == null) {
                    bounds = new double[4];
                }
                for(int i=0; i<4; i++) {
                    // i ^ 1 maps 0,1,2,3 to 1,0,3,2, e.g. bb[2], the maxlat, lands in bounds[3].
                    bounds[i ^ 1] = Double.parseDouble(bb[i]);
                }
                return true;
            }
            else if("origin".equals(key)) {
                // An origin other than the one fixed expected value is logged; either way the
                // attribute is not stored.
                if(!"http://www.openstreetmap.org/api/0.6".equals(value)) {
                    unhandled(key, value, out);
                }
                return false;
            }
            else if("minlat".equals(key)) {
                // Separate attributes follow the same layout as the box: longitudes at even
                // indices, latitudes at odd ones.
                idx = 1;
            }
            else if("minlon".equals(key)) {
                idx = 0;
            }
            else if("maxlat".equals(key)) {
                idx = 3;
            } 
            else if("maxlon".equals(key)) {
                idx = 2;
            } 
            else {
                unhandled(key, value, out);
                return false;
            }
            if(bounds == null) {
                bounds = new double[4];
            }
            // A non-numeric value throws NumberFormatException out of the constructor and so ends
            // the parse.
            bounds[idx] = Double.parseDouble(value);
            return true;
        }
        @Override
        public String toString() {
            return "Bounds:" + Arrays.toString(bounds);
        }
    }
    
    class NodeRef extends XmlObject {
        String ref;
        public NodeRef(XMLStreamReader reader, OsmOut out) throws IOException {
            super(reader, out);
        }
        @Override
        boolean handleAttibute(String key, String value, OsmOut out) throws IOException {
            if("ref".equals(key)) {
                ref = value;
            } else {
                unhandled(key, value, out);
                return false;
            }
            return true;
        }
        @Override
        public String toString() {
            return "NodeRef:" + ref;
        }
    }
    
    class Member extends XmlObject {
        String type;
        String ref;
        String role;
        public Member(XMLStreamReader reader, OsmOut out) throws IOException {
            super(reader, out);
        }
        @Override
        boolean handleAttibute(String key, String value, OsmOut out) throws IOException {
            if("type".equals(key)) {
                type = value;
            } else if("ref".equals(key)) {
                ref = value;
            } else if("role".equals(key)) {
                role = value;
            } else {
                unhandled(key, value, out);
                return false;
            }
            return true;
        }
        @Override
        public String toString() {
            return "Member:" + type + "/" + ref + "/" + role;
        }
    }
    
    class OsmObject extends XmlObject {
        /**
         * id is kept as text, while changeset, version and uid go through Integer.parseInt, which
         * throws on non-numeric or out-of-range values and ends the parse.
         */
        String id;
        String timestamp;
        int uid;
        int version;
        int changeset;
        boolean visible = true;
        // Set by handleAttibute inside the super constructor, before the initializer above runs,
        // so it has none and the constructor carries it over.
        boolean invisible;
        /**
         * Initialized after super(...) returns, which is harmless because tags only arrive from
         * later tag elements.
         */
        List<Tag> tags = new ArrayList<Tag>();
        public OsmObject(XMLStreamReader reader, OsmOut out) throws IOException {
            super(reader, out);
            visible = !invisible;
        }
        /**
         * Returns false without reporting for unknown keys, leaving the report to subclasses; user
         * is accepted but not stored.
         */
        @Override
        boolean handleAttibute(String key, String value, OsmOut out)  throws IOException {
            if("id".equals(key)) {
                id = value;
            } 
            else if("timestamp".equals(key)) {
                timestamp = value;
            } 
            else if("changeset".equals(key)) {
                changeset = Integer.parseInt(value);
            } 
            else if("version".equals(key)) {
                version = Integer.parseInt(value);
            } 
            else if("changeset".equals(key)) {
                changeset = Integer.parseInt(value);
            }  
            else if("uid".equals(key)) {
                uid = Integer.parseInt(value);
            }  
            else if("visible".equals(key)) {
                // Only true and false are accepted; any other value returns false, which Node, Way
                // and Relation then report through unhandled.
                if("true".equals(value)) {
                } else if ("false".equals(value)) {
                    invisible = true;
                } else {
                    return false;
                }
            }   
            else if("user".equals(key)) {
            } 
            else {
                return false;
            }
            return true;
        }
        void addTag(Tag t) {
            tags.add(t);
        } 
    }
    
    class Node extends OsmObject {
        /**
         * x holds the longitude and y the latitude; neither has an initializer, so values set
         * during super(...) are kept.
         */
        double x;
        double y;
        public Node(XMLStreamReader reader, OsmOut out) throws IOException {
            super(reader,out);
        }
        @Override
        boolean handleAttibute(String key, String value, OsmOut out)  throws IOException {
            // The shared OsmObject keys are tried first; only what they reject is matched against
            // lon and lat, and anything else is reported.
            boolean r = super.handleAttibute(key, value, out);
            if(r) {
                return r;
            }
            if("lon".equals(key)) {
                x = Double.parseDouble(value);
            }
            else if("lat".equals(key)) {
                y = Double.parseDouble(value);
            }
            else {
                unhandled(key, value, out);
                return false;
            }
            return true;
        }
        @Override
        public String toString() {
            StringBuffer sb = (new StringBuffer("Node:" + id + "{" + x + "," + y))
                    .append("; version=" + version);
            for(Tag t : tags) {
                sb.append("; ").append(t);
            }
            sb.append("}");
            return sb.toString();
        } 
    }
    
    class Way extends OsmObject {
        /**
         * Node ids as strings, in nd order.
         */
        List<String> nodes = new ArrayList<String>();
        public Way(XMLStreamReader reader, OsmOut out) throws IOException {
            super(reader,out);
        }
        /**
         * Everything OsmObject rejects, including lon and lat, is reported; this adds no keys of
         * its own.
         */
        @Override
        boolean handleAttibute(String key, String value, OsmOut out)  throws IOException {
            boolean r = super.handleAttibute(key, value, out);
            if(!r) {
                unhandled(key, value, out);
                return false;
            }
            return true;
        }
        /**
         * Stores just the ref of the NodeRef, the same value the String overload takes.
         */
        void addNodeReference(NodeRef ref) {
            nodes.add(ref.ref);
        }
        void addNodeReference(String id) {
            nodes.add(id);
        }
        /**
         * Prints only id, version and tags; node references are left out.
         */
        @Override
        public String toString() {
            StringBuffer sb = (new StringBuffer("Way:" + id + "{"))
                    .append(" version=" + version);
            for(Tag t : tags) {
                sb.append("; ").append(t);
            }
            sb.append("}");
            return sb.toString();
        }
    }
    
    class Relation extends OsmObject {
        /**
         * Members in document order, appended as member elements are read.
         */
        List<Member> members = new ArrayList<Member>();
        public Relation(XMLStreamReader reader, OsmOut out) throws IOException {
            super(reader,out);
        }
        @Override
        boolean handleAttibute(String key, String value, OsmOut out)  throws IOException {
            boolean r = super.handleAttibute(key, value, out);
            if(!r) {
                unhandled(key, value, out);
                return false;
            }
            return true;
        }
        void addMember(Member member) {
            members.add(member);
        }
        /**
         * Prints members but not tags, unlike Node and Way.
         */
        @Override
        public String toString() {
            StringBuffer sb = (new StringBuffer("Relation:" + id + "{"))
                    .append(" version=" + version);
            for(Member m : members) {
                sb.append("; ").append(m);
            }
            sb.append("}");
            return sb.toString();
        }
    }
}
