package kd.bos.host;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Part of the host stand-in: its start, the part of the platform that calls the plug-ins. It loads a JSON data file
 * into the store, then
 * - runs an entity's operation on that entity's objects of the file: Runner ENTITY OPERATION DATA.json [OPTIONS]
 *   (OPTIONS: the operation's option variables as a JSON object)
 * - or calls a method as the platform does (a service bound by name in the settings file, an upgrade service, a
 *   helper as its plug-in calls it): Runner call CLASS|service:NAME METHOD DATA.json [ARGS.json-array]
 *   (an argument {"_class": "a.b.C", ...} is made an object of that class)
 * and prints the result, the file's objects as stored after it, and the objects that the run stored anew.
 */
public final class Runner {

    /** The arguments of the last call, as cast. */
    private static Object[] lastArgs = new Object[0];

    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length >= 4 && "call".equals(args[0])) {
            Map<String, List<Object>> ids = DataFiles.load(read(args[3]));
            Map<String, List<Object>> before = MemoryStore.keys();
            Object ret = call(args[1], args[2], args.length > 4 ? JSON.parseArray(args[4]) : new JSONArray());
            if (ret instanceof java.util.Set) {
                ret = new ArrayList<>((java.util.Set<?>) ret); // a set of objects prints as a list of them
            }
            if (ret instanceof kd.bos.algo.DataSet) {
                ret = DataSets.toCollection((kd.bos.algo.DataSet) ret);
            }
            System.out.println("returned: " + (ret instanceof DynamicObject || ret instanceof List ? DataFiles.print(ret)
                    : JSON.toJSONString(DataFiles.toJson(ret, true),
                    com.alibaba.fastjson.serializer.SerializerFeature.WriteDateUseDateFormat)));
            if (ret == null) {
                // a method that fills the objects handed to it (as a form plug-in's helper does): show them after it
                for (Object arg : lastArgs) {
                    if (arg instanceof DynamicObject) {
                        System.out.println("argument after the call: " + DataFiles.print(arg));
                    }
                }
            }
            printStored(ids);
            printCreated(before);
            return;
        }
        if (args.length < 3) {
            System.err.println("usage: Runner ENTITY OPERATION DATA.json [OPTIONS] | Runner call CLASS METHOD DATA.json [ARGS]");
            System.exit(2);
        }
        String entityName = args[0];
        Map<String, List<Object>> ids = DataFiles.load(read(args[2]));
        List<Object> pks = ids.get(entityName);
        if (pks == null) {
            System.err.println("the data file has no " + entityName);
            System.exit(2);
        }
        OperateOption option = OperateOption.create();
        if (args.length > 3) {
            // the operation's option variables, as a JSON object: {"name": value, ...} (values handed over as text)
            for (Map.Entry<String, Object> v : JSON.parseObject(args[3]).entrySet()) {
                option.setVariableValue(v.getKey(), v.getValue() instanceof String ? (String) v.getValue()
                        : JSON.toJSONString(v.getValue()));
            }
        }
        Map<String, List<Object>> before = MemoryStore.keys();
        OperationResult result = OperationServiceHelper.executeOperation(args[1], entityName, pks.toArray(), option);
        System.out.println(result);
        printStored(java.util.Collections.singletonMap(entityName, pks));
        printCreated(before);
    }

    /** Calls a method of a class (or of the class bound to "service:NAME"), its args cast from JSON. */
    public static Object call(String target, String methodName, JSONArray args) throws Exception {
        String className = target.startsWith("service:")
                ? HostSettings.section("services").getString(target.substring("service:".length())) : target;
        Class<?> cls = Class.forName(className);
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.size()) {
                Type[] types = m.getGenericParameterTypes();
                Object[] values = new Object[types.length];
                try {
                    for (int i = 0; i < types.length; i++) {
                        values[i] = cast(args.get(i), types[i]);
                    }
                } catch (com.alibaba.fastjson.JSONException e) {
                    continue; // the arguments fit another overload of the same name
                }
                Object instance = Modifier.isStatic(m.getModifiers()) ? null : instanceOf(cls);
                Object ret = m.invoke(instance, values);
                lastArgs = values;
                return ret;
            }
        }
        throw new NoSuchMethodException(className + "." + methodName + " with " + args.size() + " arguments");
    }

    /** A new instance, or what a class with no public constructor hands out (getInstance() or newInstance()). */
    private static Object instanceOf(Class<?> cls) throws Exception {
        try {
            return cls.getConstructor().newInstance();
        } catch (NoSuchMethodException e) {
            Method factory;
            try {
                factory = cls.getMethod("getInstance");
            } catch (NoSuchMethodException noSingleton) {
                factory = cls.getMethod("newInstance"); // a helper made by its own factory method
            }
            return factory.invoke(null);
        }
    }

    private static Object cast(Object arg, Type type) {
        if (arg instanceof JSONObject && ((JSONObject) arg).containsKey("_class")) {
            // an argument of a given class where the method declares a wider one: {"_class": "a.b.C", ...fields}
            JSONObject fields = ((JSONObject) arg).clone();
            String className = (String) fields.remove("_class");
            try {
                return JSON.parseObject(fields.toJSONString(), Class.forName(className));
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("no class " + className, e);
            }
        }
        if (type == DynamicObject.class && arg instanceof JSONObject) {
            JSONObject ref = (JSONObject) arg;
            if (ref.size() > 2) {
                // an object handed over whole ({"_entity": ..., fields}): made as given, not stored
                JSONObject fields = ref.clone();
                String entity = (String) fields.remove("_entity");
                return DataFiles.toObject(kd.bos.entity.EntityMetadataCache.getDataEntityType(entity), fields);
            }
            return BusinessDataServiceHelper.loadSingle(ref.get("id"), ref.getString("_entity"));
        }
        boolean objectList = type instanceof java.lang.reflect.ParameterizedType
                && ((java.lang.reflect.ParameterizedType) type).getRawType() == List.class
                && ((java.lang.reflect.ParameterizedType) type).getActualTypeArguments()[0] == DynamicObject.class;
        if ((objectList || type == DynamicObject[].class) && arg instanceof JSONArray) {
            List<DynamicObject> objs = new ArrayList<>(); // a list or an array of objects, as a helper takes them
            for (Object o : (JSONArray) arg) {
                objs.add((DynamicObject) cast(o, DynamicObject.class));
            }
            return objectList ? objs : objs.toArray(new DynamicObject[0]);
        }
        if (arg instanceof Integer && (type == Object.class || type == Long.class)) {
            return ((Integer) arg).longValue(); // ids are Long on the platform
        }
        return arg == null ? null : JSON.parseObject(JSON.toJSONString(arg), type);
    }

    /** The objects that the run stored anew (of any entity), each headed by its entity's name. */
    private static void printCreated(Map<String, List<Object>> before) {
        for (Map.Entry<String, List<Object>> e : MemoryStore.keys().entrySet()) {
            List<Object> old = before.containsKey(e.getKey()) ? before.get(e.getKey()) : new ArrayList<>();
            for (Object pk : e.getValue()) {
                if (!old.contains(pk)) {
                    System.out.println("created " + e.getKey() + ": "
                            + DataFiles.print(BusinessDataServiceHelper.loadSingle(pk, e.getKey())));
                }
            }
        }
    }

    private static void printStored(Map<String, List<Object>> ids) {
        for (Map.Entry<String, List<Object>> e : ids.entrySet()) {
            for (Object pk : e.getValue()) {
                Object obj = BusinessDataServiceHelper.loadSingle(pk, e.getKey());
                System.out.println(obj == null ? e.getKey() + " " + pk + ": (not stored)" : DataFiles.print(obj));
            }
        }
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }
}
