/*
 * Converts config objects to and from an XML DOM by reflecting over their public fields. Writing
 * adds a "config" root (with id, version and the current time for an AConfig), then walks the
 * fields. Item fields become text elements, nested components recurse, and map fields become a
 * collection element with one child per entry. Reading takes the version from the document element
 * and walks the same fields, finding elements by their ConfigId or ConfigCollectionId tag. The
 * ConfigProperties flags decide what is applied. Lock, publish, removed and cleared states travel
 * as boolean attributes, and map reading adds, updates and prunes entries before notifying the map
 * once.
 */
package com.renrilin.config;

import com.renrilin.config.annotation.ConfigClientOnly;
import com.renrilin.config.annotation.ConfigCollectionId;
import com.renrilin.config.annotation.ConfigDev;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.config.annotation.ConfigSystem;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;
import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.XmlTool;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Handles IXmlTransformer interface for config components.
 */
final public class ConfigXmlTransformer implements IXmlTransformer {

    private static final Logger log = LoggerFactory.getLogger(ConfigXmlTransformer.class.getName());

// Xml tags

    private interface Xml {
        /**
         * Element and attribute names shared by the writer and the reader; "config" is the root
         * tag and the rest are attributes on item, map or entry elements, so a rename here changes
         * both directions at once.
         */
        String CONFIG = "config";
        String ID = "id";
        String VERSION = "version";
        String MODIFIED = "modified";
        String LOCKED = "locked";
        String PUBLISH = "publish";
        String REMOVED = "removed";
        String CLEARED = "cleared";
    }

// Instance Variables

    private final ConfigProperties configProperties;

// Constructors

    public ConfigXmlTransformer(ConfigProperties configProperties) {
        // These properties are read on every call and decide locking, publish filtering, defaults
        // handling, client-only skipping, strict map parsing and system property updates.
        this.configProperties = configProperties;
    }

// IXmlTransformer interface

    public Object fromXml(Object target, Node parent) throws Exception {
        // Casts fail if target is not an AConfig or parent is not a Document. The version comes
        // from the root attribute before any field is read, and forcePublish starts false so only
        // each element's own publish attribute counts at the top level.
        AConfig config = (AConfig)target;
        Element top =   ((Document)parent).getDocumentElement();
        config.setVersion(XmlTool.getLong(top, Xml.VERSION));
       fromXml(config, top, false);
        return target;
    }

    /**
     * The root is added directly to doc, not under the given parent. Only an AConfig gets id,
     * version and modified; "modified" is the time of writing, not a stored value. The object must
     * still be an IConfigComponent for the field walk.
     */
    public void toXml(Object object, Document doc, Node parent) throws Exception {
        Element top = XmlTool.add(doc, doc, Xml.CONFIG);
        if (object instanceof AConfig) {
            AConfig config = (AConfig)object;
            XmlTool.set(top, Xml.ID, config.getConfigId());
            XmlTool.setLong(top, Xml.VERSION, config.getVersion());
            XmlTool.setDate(top, Xml.MODIFIED, new Date());
        }
        toXml((IConfigComponent)object, doc, top);
    }

// Support Methods

// toXml

    private void toXml(IConfigComponent comp, Document doc, Element parent) throws Exception {
        // getFields returns public fields only, inherited ones included, so non-public fields
        // never reach the XML.
        Field[] fields = comp.getClass().getFields();
        for (Field field : fields) {
            Deprecated deprecated = field.getAnnotation(Deprecated.class);
            // Dev-only fields outside the dev environment and @Deprecated fields are skipped when
            // writing; the reader skips only the dev-only ones, so deprecated fields are still
            // filled from existing XML.
            if (!isValid(field) || deprecated != null) {
                continue;
            }

            Class<?> cl = field.getType();
            // ConfigItem is tested first, so a field type matching several branches is written as
            // an item; types matching none are left out.
            if (ConfigItem.class.isAssignableFrom(cl)) {
               toXmlConfigItem(comp, field, doc, parent);
            } else if (IConfigComponent.class.isAssignableFrom(cl)) {
                toXmlConfigComponent(comp, field, doc, parent);
            } else if (ConfigMap.class.isAssignableFrom(cl)) {
                toXmlConfigMap(comp, field, doc, parent);
            }
        }
    }

    private void toXmlConfigComponent(IConfigComponent comp, Field field, Document doc, Element parent) throws Exception {
        IConfigComponent childComp = (IConfigComponent)field.get(comp);
        String id = getConfigId(field);
        if (id != null) {
            // The child element is filled with the component's own fields before it is appended
            // under the parent.
            Element e = XmlTool.create(doc, id);
            toXml(childComp, doc, e);
            XmlTool.append(parent, e);
        } else {
            // Without a ConfigId the whole nested component is omitted from the output; only a
            // warning is logged.
            log.warn(msg("toXml: ConfigId MISSING for component!", comp, field));
        }
    }

    private void toXmlConfigMap(IConfigComponent comp, Field field, Document doc, Element parent) throws Exception {
        // Map fields without a ConfigCollectionId are skipped silently, unlike items and
        // components, which log a warning.
        ConfigCollectionId annotation = field.getAnnotation(ConfigCollectionId.class);
        if (annotation == null) {
            return;
        }

        String id = annotation.id();
        Element e = XmlTool.create(doc, id);
        ConfigMap<Object, AConfigMapComponent<Object>> map = (ConfigMap)field.get(comp);
        // The map's own locked/publish attributes are written first, and cleared only when true,
        // so a false flag is represented by leaving the attribute out.
        toXmlAConfigItemAttributes(map, e);
        if (map.isCleared()) {
            setCleared(e, true);
        }

        // Each entry becomes a childId-named element carrying its id and flags, followed by its
        // own fields written recursively, so entries nest the same way components do.
        List<AConfigMapComponent<Object>> copy = map.values();
        for (AConfigMapComponent<Object> childComp : copy) {
            String childId = annotation.childId();
            Element child = XmlTool.create(doc, childId);
            toXmlAConfigMapComponentAttributes(childComp, child);
            toXml(childComp, doc, child);
            XmlTool.append(e, child);
        }

        XmlTool.append(parent, e);
    }

    private void toXmlConfigItem(IConfigComponent comp, Field field, Document doc, Element parent) throws Exception {
        String id = getConfigId(field);
        if (id != null) {
            Element e = XmlTool.create(doc, id);
            // The element is created before the value is read, so a null value still yields an
            // element, marked nil below.
            ConfigItem<?> configItem = (ConfigItem)field.get(comp);
            toXmlAConfigItemAttributes(configItem, e);

            Object value = configItem.getValue();
            if (value != null) {
                // A custom transformer registered for the field takes over the whole value;
                // otherwise toString is used, with Dates formatted by toDateXml so fromDateXml can
                // parse them back.
                if(XmlTool.hasCustomTransformer(field)) {
                    XmlTool.transformFieldToXml(doc, field, e, value, this.configProperties);
                } else {
                    String text = value.toString();
                    if (value instanceof Date) {
                        text = XmlTool.toDateXml((Date)value);
                    }
                    e.setTextContent(text);
                }

                // Writing also pushes the value into a system property when enabled, so
                // serializing has this side effect even though nothing is read.
                setSystemProperty(field, value);
            } else {
                // The nil marker is what fromXmlConfigItem checks with XmlTool.isNull to set the
                // value back to null.
                XmlTool.setNull(e);
            }

            XmlTool.append(parent, e);
        } else {
            log.warn(msg("toXml: ConfigId MISSING for config item!", comp, field));
        }
    }

    /**
     * Only true flags are written; for example an unlocked, published item gets publish but no
     * locked attribute.
     */
    private void toXmlAConfigItemAttributes(AConfigItem configItem, Element e) {
        if (configItem.isLocked()) {
            setLocked(e, configItem.isLocked());
        }
        if (configItem.isPublish()) {
            setPublish(e, configItem.isPublish());
        }
    }

    private void toXmlAConfigMapComponentAttributes(AConfigMapComponent mapEntry, Element e) {
        // The id is written with toString and read back through getTypedValue using the map's key
        // type, so an Integer key 42 round-trips as "42" back to 42; keys of other types cannot be
        // parsed back.
        XmlTool.set(e, Xml.ID, mapEntry.getId().toString());
        if (mapEntry.isLocked()) {
            setLocked(e, true);
        }
        if (mapEntry.isPublish()) {
            setPublish(e, true);
        }
        if (mapEntry.isRemoved()) {
            setRemoved(e, true);
        }
    }

// fromXml

    private void fromXml(IConfigComponent comp, Element parent, boolean forcePublish) throws Exception {
        // AConfigItem is tested before IConfigComponent; ConfigMap fields also take the
        // AConfigItem branch, since a map is handled as an AConfigItem, and fromXmlAConfigItem
        // dispatches them on to the map reader.
        Field[] fields = comp.getClass().getFields();
        for (Field field : fields) {
            if (!isValid(field)) {
                continue;
            }

            Class<?> cl = field.getType();
            if (AConfigItem.class.isAssignableFrom(cl)) {
               fromXmlAConfigItem(comp, field, parent, forcePublish);
            } else if (IConfigComponent.class.isAssignableFrom(cl)) {
                fromXmlConfigComponent(comp, field, parent, forcePublish);
            }
        }
    }

    private void fromXmlAConfigItem(IConfigComponent comp, Field field, Element parent, boolean forcePublish)
            throws Exception {

        // A missing element leaves the item's value and lock state exactly as they were.
        Element ciElement = getElement(comp, field, parent);
        if (ciElement == null) {
            if (log.isTraceEnabled()) {
                log.trace(msg("fromXml: Element not found.", comp, field));
            }
            return;
        }

        AConfigItem configItem = (AConfigItem)field.get(comp);
        // The original lock is kept so it can be restored when the element may not change the lock
        // state.
        boolean originalLocked = configItem.isLocked();
        Class<?> cl = field.getType();
        boolean isConfigItem = ConfigItem.class.isAssignableFrom(cl);

        // flag to determine if the config item is locked
        boolean elementLocked = isLocked(ciElement);

        // flag to determine if the config item should be saved
        boolean elementPublished = forcePublish ||
                isPublished(ciElement) || (configProperties.isPublishDefaults() && elementLocked);

        // flag to set to false if the config item should NOT be updated from the xml
        boolean okToSet = true;

        // flag to set to false if the config item should NOT be locked
        boolean okToChangeLocked = true;

        // With enforcement on outside publish mode, an item locked by an earlier load keeps its
        // value. For example a value locked by a defaults pass is not overwritten by a later user
        // file, and because of the early return below its lock stays as it was.
        if (configProperties.isEnforceLocked() && !configProperties.isPublishMode() && originalLocked) {
            if (log.isTraceEnabled()) {
                log.trace(msg("fromXml: Locked Xml Element ignored: " + configItem, comp, field));
            }
            okToSet = false;
        }

        // In publish mode, unpublished plain items are skipped, with only their lock possibly
        // adopted. An unpublished map is still read so its entries can be filtered one by one, but
        // its own lock is restored to the original afterwards.
        if (configProperties.isPublishMode() && !elementPublished) {
            if (isConfigItem) {
               if (log.isTraceEnabled()) {
                   log.trace(
                           msg("fromXml: Xml Element is NOT marked publish during publish only mode: " + configItem, comp, field));

               }
                if (configProperties.isPublishDefaults()) {
                    // okToChangeLocked is still true at this point, so this adopts the element's
                    // locked attribute even though the value is skipped.
                    configItem.setLocked(okToChangeLocked ? elementLocked : originalLocked);
                }
                okToSet = false;
            } else {
                okToChangeLocked = false;
            }
        }

        // Fields marked ConfigIgnoreDefaults keep their value while a defaults file is being
        // applied.
        if (configProperties.isApplyingDefaults() && field.isAnnotationPresent(ConfigIgnoreDefaults.class)) {
            if (log.isTraceEnabled()) {
                log.trace(
                        msg("fromXml: Xml Element is ignored when applying defaults: " + configItem, comp, field));
            }
            okToSet = false;
        }

        // Fields marked ConfigClientOnly keep their value when client-only is set.
        if (configProperties.isClientOnly() && field.isAnnotationPresent(ConfigClientOnly.class)) {
            if (log.isTraceEnabled()) {
                log.trace(
                        msg("fromXml: Client-side only Xml Element is ignored when applying server xml: "
                            + configItem, comp, field));
            }
            okToSet = false;
        }

        // Returning before the try means skipped items get no lock or publish change beyond the
        // one made in publish mode above.
        if (!okToSet) {
            if (log.isTraceEnabled()) {
                log.trace(msg("fromXml: The value not ok to set. - okToSet=" + okToSet, comp, field)); 
            }
            return;
        }

        try {
            // The lock is cleared for the duration of the update; the finally block always applies
            // the final lock state, even when reading throws.
            configItem.setLocked(false);
            // The publish flag is only ever raised here, never cleared.
            if (elementPublished && configProperties.isPreservePublish()) {
                configItem.setPublish(true);
            }

            if (isConfigItem) {
               fromXmlConfigItem(ciElement, comp, field, parent);
           } else if (ConfigMap.class.isAssignableFrom(cl)) {
               fromXmlConfigMap(ciElement, comp, field, parent, forcePublish);
           }
        } finally {
            // apply the final lock state
            configItem.setLocked(okToChangeLocked ? elementLocked : originalLocked);
        }
    }

    private void fromXmlConfigItem(Element ciElement, IConfigComponent comp, Field field, Element parent)
          throws Exception {

        // The nil check comes first, so a nil element sets null whatever the field type or
        // transformer.
        ConfigItem configItem = (ConfigItem)field.get(comp);
        if (XmlTool.isNull(ciElement)) {
            if (log.isTraceEnabled()) {
                log.trace(msg("fromXml: value is nil.", comp, field));
            }
            configItem.setValue(null);
            return;
        }

        // The transformer gets the current value as input; a null result leaves the value
        // unchanged, and this path sets no system property, unlike the writer.
        if(XmlTool.hasCustomTransformer(field)) {
            Serializable value = (Serializable) XmlTool.transformFieldFromXml(field, ciElement, configItem.getValue(),
                    this.configProperties);
            if (value != null) {
               configItem.setValue(value);
            }
        } else {
            // The value type is the field's first generic argument, for example
            // ConfigItem<Integer> gives Integer.class, which getTypedValue uses to parse the text.
            Class<?> type = getParameterizedType(field);
            if (type != null) {
                String text = ciElement.getTextContent();
                // A parse failure or unsupported type yields null, which leaves the current value
                // untouched rather than clearing it.
                Serializable value = (Serializable)getTypedValue(type, text);
                if (value != null) {
                    configItem.setValue(value);
                    setSystemProperty(field, value);
                } else {
                    if (log.isTraceEnabled()) {
                        log.trace(msg("fromXml: No value for type=" + type, comp, field));    
                    }
                }
            } else {
                log.warn(msg("fromXml: Unable to get parameterized type.", comp, field));
            }
        }
    }

    private void fromXmlConfigComponent
           (IConfigComponent comp, Field field, Element parent, boolean forcePublish) throws Exception {

        // The child is read into in place, and forcePublish is passed down so an entry marked
        // published makes every nested item count as published.
        IConfigComponent childComp = (IConfigComponent)field.get(comp);
        String id = getConfigId(field);
        if (id != null) {
            Element e = XmlTool.getElement(parent, id);
            if (e != null) {
               fromXml(childComp, e, forcePublish);
            } else {
                if (log.isTraceEnabled()) {
                    log.trace(msg("fromXml: child component NOT FOUND. id=" + id, comp, field));
                }
            }
        } else {
            log.warn(msg("fromXml: ConfigId MISSING for component!", comp, field));
        }
    }

    /**
     * Picks the entry elements of a map. It first tries children named tagName and falls back to
     * all child nodes of e. In non-strict mode it probes the entries for an id attribute. If an
     * entry has none, its first element child is checked, and if that child has an id the entry's
     * own children become the list. For example, for an items element holding one item whose data
     * children carry id attributes, the data elements are returned.
     */
    public static XmlTool.ElementList getMapChildElements(Element e, String tagName, boolean strict) {
        XmlTool.ElementList list = XmlTool.getElements(e, tagName);
        // Null or empty means no child uses tagName, so every child node of the map element is
        // tried instead.
        if (list == null || list.size() <= 0) {
            list = new XmlTool.ElementList(e.getChildNodes());
        }

        // Strict mode skips the probing and returns the tagName children or the fallback
        // unchanged.
        if (!strict) {
            for (Element childElem : list) {
                String idString = XmlTool.get(childElem, Xml.ID);
                if (LangUtils.hasValue(idString)) {
                    return list;
                } else {
                    // maybe we have a set of composite objects and the id is buried several levels deep in each entry!
                    NodeList nl = childElem.getChildNodes();
                    for (int i = 0; i < nl.getLength(); i++) {
                        Node n = nl.item(i);
                        if (n.getNodeType() == Node.ELEMENT_NODE) {
                            Element childElement = (Element)n;
                            idString = XmlTool.get(childElement, Xml.ID);
                            if (LangUtils.hasValue(idString)) {
                                list = new XmlTool.ElementList(nl);
                            } else {
                                log.warn("getMapChildElements() Couldn't find children for " + tagName);
                            }
                            return list;
                        }
                    }
                }
            }
        }

        return list;
    }

    private void fromXmlConfigMap
           (Element e, IConfigComponent comp, Field field, Element parent, boolean forcePublish)
            throws Exception {

        // A map field without ConfigCollectionId is left untouched.
        ConfigCollectionId annotation = field.getAnnotation(ConfigCollectionId.class);
        if (annotation == null) {
            return;
        }

        ConfigMap<Object, AConfigMapComponent<Object>> map =
                (ConfigMap<Object, AConfigMapComponent<Object>>)field.get(comp);

        // The map element's own flags; with publishDefaults a locked map counts as published,
        // which lets new entries be added in publish mode.
        boolean mapElementLocked = isLocked(e);

        // flag to determine if the config map should be saved
        boolean mapElementPublished = isPublished(e);
        mapElementPublished |= (configProperties.isPublishDefaults() && mapElementLocked);

        // Cleared is only ever raised from XML, never reset here.
        if (isCleared(e)) {
            map.setCleared(true);
        }

        // set when adding or removing items from the xml changes the map
        boolean changed = false;

        // Typed keys of every entry seen, including entries skipped in publish mode, so pruning
        // below spares them.
        Set xmlIds = new HashSet();
        String childId = annotation.childId();

        boolean publishMode = configProperties.isPublishMode();

        boolean strict = configProperties.isStrict();
        // Strictness comes from the properties and decides whether getMapChildElements probes for
        // ids nested one level down.
        XmlTool.ElementList elements = getMapChildElements(e, childId, strict);
        for (Element childElem : elements) {
            try {
                String idString = XmlTool.get(childElem, Xml.ID);
                if (!LangUtils.hasValue(idString)) {
                    // The fallback id is the text of the child element named by alternativeItemId;
                    // for example with "name" and a name child holding "foo" the id is "foo".
                    String alternativeItemId = annotation.alternativeItemId();
                    if (LangUtils.hasValue(alternativeItemId)) {
                        try {
                            Element element = XmlTool.getElement(childElem, alternativeItemId);
                            idString = (element != null) ? element.getTextContent() : null;
                        } catch (Exception ex) {
                            DebugException d =
                                    new DebugException("Exception getting alternative item id!"
                                                       + " alternativeItemId=" + alternativeItemId
                                                       + ", childElem=" + childElem
                                                       + ", " + ex, ex);
                            log.warn(d.getMessage(), d);
                        }
                    }

                    if (!LangUtils.hasValue(idString)) {
                        log.warn("fromXml: Map of config components has an item with an invalid id="
                                 + idString + ", childElem=" + childElem);
                        // Entries without any usable id are skipped and not recorded in xmlIds.
                        continue;
                    }
                }

                // makes sure the key/id is of the expected type!
                Object itemId = getTypedValue(map.getKeyType(), idString);
                // Ids that do not parse as the key type are skipped; for example "abc" for an
                // Integer key gives null.
                if (itemId == null) {
                    log.warn(
                            "fromXml: Map of config components has an item with an invalid id=" + idString + ", type=" + map.getKeyType());
                    continue;
                }

               // flag to determine if the config map element is locked
                boolean elementLocked = isLocked(childElem);

                // flag to determine if the config map element should be saved
                boolean elementPublished = forcePublish || isPublished(childElem);

                boolean elementRemoved = isRemoved(childElem);

                boolean okToChange = true;

                // With publishDefaults a locked entry counts as published, matching the rule used
                // for items and the map itself.
                elementPublished |= (configProperties.isPublishDefaults() && elementLocked);

                // ignore any non-published elements during publish.
                if (publishMode && !elementPublished) {
                    // An unpublished entry in publish mode is still read and recorded, but cannot
                    // be removed, and its lock is restored to the original afterwards.
                    okToChange = false;
                }

                xmlIds.add(itemId);

                AConfigMapComponent<Object> existingItem = map.get(itemId);
                if (existingItem != null) {
                    // Removal happens only in publish mode, for a publishable entry marked
                    // removed; otherwise the existing entry is updated recursively, with
                    // forcePublish set when the entry is published.
                    if (publishMode && okToChange && elementRemoved) {
                        changed |= map.removeFromXml(existingItem.getId());
                    } else {
                        boolean originalLocked = existingItem.isLocked();
                        try {
                            // The entry is unlocked while its fields are read; the finally block
                            // sets the final lock, the publish flag and the removed flag even if
                            // reading throws.
                            existingItem.setLocked(false, elementPublished);
                            fromXml(existingItem, childElem, elementPublished);
                        } finally {
                            // The element's lock is applied only when the entry may change; the
                            // removed flag is copied from the element in every case.
                            existingItem.setLocked(okToChange ? elementLocked : originalLocked, elementPublished);
                            if (elementPublished && configProperties.isPreservePublish()) {
                                existingItem.setPublish(true);
                            }
                            existingItem.setRemoved(elementRemoved);
                        }
                    }
                } else if (okToChange || mapElementPublished) {
                    // removed items are not added on the client
                    if (!elementRemoved || !configProperties.isClientOnly()) {
                        // A new entry needs an accessible no-arg constructor; the checked
                        // exceptions newInstance can throw are not caught by the RuntimeException
                        // handler below and leave the method. Removed entries are not created when
                        // client-only is set.
                        AConfigMapComponent<Object> newItem = map.getValueType().newInstance();
                        newItem.setId(itemId);
                        newItem.setRemoved(elementRemoved);
                        // The entry is added to the map before its fields are read, and its
                        // children count as published if either the entry or the map is.
                        changed |= map.addFromXml(newItem);
                        fromXml(newItem, childElem, (elementPublished || mapElementPublished));
                        // set the lock after the children, so the new item itself can be locked
                        newItem.setLocked(elementLocked, elementPublished && configProperties.isPreservePublish());
                        if (elementPublished && configProperties.isPreservePublish()) {
                            newItem.setPublish(true);
                        }
                    }
                }
            } catch (RuntimeException ex) {
                // A runtime failure on one entry is logged and the loop moves on; if it happened
                // after the id was recorded, that key still protects an existing entry from
                // pruning.
                DebugException d =
                        new DebugException("Exception creating a new IConfigComponent instance."
                                           + " comp=" + comp
                                           + ", childId=" + childId
                                           + ", " + ex, ex);
                log.warn(d.getMessage(), d);
            }
        }

        // && binds tighter than ||, so pruning always runs outside publish mode, and in publish
        // mode only when the map element is both locked and published, for example locked with
        // publishDefaults on.
        if (!publishMode || mapElementLocked && mapElementPublished && configProperties.isPublishMode()) {
            // remove any items that are no longer in the xml.
            List<Object> keys = map.keySet();
            for (Object key : keys) {
                if (!xmlIds.contains(key)) {
                    // Keys absent from the XML are removed through removeFromXml, which reports
                    // whether the map changed.
                    changed |= map.removeFromXml(key);
                }
            }
        }

        // One notification follows all adds and removes; value changes inside existing entries do
        // not set changed.
        if (changed) {
            // notify a change has occurred
            map.notifyUpdateFromXml();
        }
    }

    /**
     * Only the first type argument is used, and it must be a plain class, since it is cast
     * straight to Class.
     */
    private Class<?> getParameterizedType(Field field) {
        Type type = field.getGenericType();
        if (type instanceof ParameterizedType) {
            Type[] types = ((ParameterizedType)type).getActualTypeArguments();
            for (Type t : types) {
                return (Class)t;
            }
        }
        // A raw field type has no argument, so null is returned and the caller logs a warning.
        return null;
    }

    /**
     * Parses text into the requested type and returns null on failure or for an unsupported type.
     * For example "12" for Integer gives 12, while "1.5" throws, is logged, and gives null.
     */
    private Object getTypedValue(Class<?> type, String text) {
        try {
            // try strings first
            if (type.equals(String.class)) {
               return text;
            }
            // try numeric and boolean types now
            else if (type.equals(int.class) || type.equals(Integer.class)) {
               return new Integer(text);
            } else if (type.equals(long.class) || type.equals(Long.class)) {
               return new Long(text);
            } else if (type.equals(short.class) || type.equals(Short.class)) {
               return new Short(text);
            } else if (type.equals(float.class) || type.equals(Float.class)) {
               return new Float(text);
            } else if (type.equals(double.class) || type.equals(Double.class)) {
               return new Double(text);
            } else if (type.equals(byte.class) || type.equals(Byte.class)) {
               return new Byte(text);
            } else if (type.equals(boolean.class) || type.equals(Boolean.class)) {
               // Boolean parsing never fails: only "true" in any case gives true, and any other
               // text gives false.
               return new Boolean(text);
            }
            // self provided types
            else if (type.equals(char.class) || type.equals(Character.class)) {
                // A char needs exactly one character; any other length gives a space.
                return new Character((text.length() == 1) ? text.charAt(0) : ' ');
            } else if (type.equals(Date.class)) {
               return XmlTool.fromDateXml(text);
            }
            else if (type.equals(File.class)) {
                return new File(text);
            } else {
                // unsupported type, so we return null
                log.info("fromXml: Unsupported type=" + type);
            }
        } catch (Exception e) {
            log.warn("Exception parsing value=" + text + ", type=" + type + ", " + e);
        }
        return null;
    }

// Locked Attribute

    private boolean isLocked(Element e) {
        // Reads a flag attribute; the writer only sets flags that are true.
        return XmlTool.getBoolean(e, Xml.LOCKED);
    }

    private void setLocked(Element e, boolean locked) {
        XmlTool.setBoolean(e, Xml.LOCKED, locked);
    }

// Published Attribute

    private boolean isPublished(Element e) {
        return XmlTool.getBoolean(e, Xml.PUBLISH);
    }

    private void setPublish(Element e, boolean publish) {
        XmlTool.setBoolean(e, Xml.PUBLISH, publish);
    }

// Removed Attribute

    private boolean isRemoved(Element e) {
        return XmlTool.getBoolean(e, Xml.REMOVED);
    }

    private void setRemoved(Element e, boolean removed) {
        XmlTool.setBoolean(e, Xml.REMOVED, removed);
    }

    // Cleared Attribute

    private boolean isCleared(Element e) {
        return XmlTool.getBoolean(e, Xml.CLEARED);
    }

    private void setCleared(Element e, boolean removed) {
        XmlTool.setBoolean(e, Xml.CLEARED, removed);
    }

    /**
     * Sets a JVM-wide property only when the properties enable it and the field carries
     * ConfigSystem; the annotation value is the key and the value is stringified with "" + value.
     */
    private void setSystemProperty(Field field, Object value) {
        if (configProperties.isSystemProperties()) {
            ConfigSystem cs = field.getAnnotation(ConfigSystem.class);
            if (cs != null) {
                String key = cs.value();
                log.trace("Setting system property for field=" + field + ": " + key + "=" + value);
                System.setProperty(key, "" + value);
            }
        }
    }

    /**
     * Resolves an element tag: an item uses ConfigId and a map uses ConfigCollectionId.id. Any
     * other AConfigItem type resolves no tag and returns null without a warning, so the field is
     * left unchanged.
     */
    private Element getElement(IConfigComponent comp, Field field, Element parent) {
        String id = null;
        Class<?> cl = field.getType();
        if (ConfigItem.class.isAssignableFrom(cl)) {
            id = getConfigId(field);
            if (id == null) {
                log.warn(msg("fromXml: ConfigId MISSING for config item!", comp, field));
                return null;
            }
        } else if (ConfigMap.class.isAssignableFrom(cl)) {
            ConfigCollectionId annotation = field.getAnnotation(ConfigCollectionId.class);
            if (annotation == null) {
                log.warn(msg("fromXml: Annotation MISSING for config item!", comp, field));
                return null;
            }

            id = annotation.id();
        }

        Element e = null;
        if (id != null) {
            e = XmlTool.getElement(parent, id);
        }
        return e;
    }

    /**
     * Null when the field has no ConfigId, which callers treat as a warning and a skip.
     */
    private String getConfigId(Field field) {
        ConfigId cid = field.getAnnotation(ConfigId.class);
        if (cid != null) {
            return cid.value();
        }
        return null;
    }

    /**
     * Dev-only fields take part only in the dev environment; every other field always does.
     */
    private boolean isValid(Field field) {
        // dev-only fields are used only in the dev environment
        if (field.isAnnotationPresent(ConfigDev.class)) {
           return SystemProperties.isDevEnv();
        }
        return true;
    }

    /**
     * Appends the component and field to a log message, leaving out whichever is null.
     */
    private static String msg(String msg, IConfigComponent comp, Field field) {
        return msg +
                ((comp != null) ? "; component=" + comp : "") +
               ((field != null) ? "; field=" + field : "");
    }

}
