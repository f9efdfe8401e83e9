package com.telmerex.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for invoking non public (private, protected) methods or access (non public) fields.
 */
public final class ReflectionUtil {
    private static final Logger LOG = LoggerFactory.getLogger(ReflectionUtil.class);

    private ReflectionUtil() {
    }

    /**
     * Loads a class specified in target classname.
     *
     * @param className   - fully qualified class name to load, e.g. java.lang.String
     * @param subType     - the expected type of the target class; i.e. if a String class is expected to be loaded the target type should be String.class
     * @param classType   - the type of the class to be used as a parameter
     * @param classParam  - the value of the class to be used as a parameter of the loaded class
     * @return new class instance according to the given classname and a single parameter
     * @throws TelmerexReflectionException if any reflection exception occurs.
     */
    public static <T> T loadClassInstanceWithType(final String className, final Class<T> subType, final Class<?> classType, final Object classParam) throws TelmerexReflectionException {
        return loadClassInstanceWithTypes(className, subType, new Class<?>[]{classType}, classParam);
    }

    /**
     * Loads a class specified in target classname.
     *
     * @param className         - fully qualified class name to load, e.g. java.lang.String
     * @param subType           - the expected type of the target class; i.e. if a String class is expected to be loaded the target type should be String.class
     * @param constructorTypes  - an array with types of the class constructor parameters in the exact order which they appear in the signature (the number of the parameters must match the number of the arguments)
     * @param classParams       - the exact value of the class parameters (the type must exactly match the types passed with the constructor types)
     * @return new class instance according to the given classname and arguments
     * @throws TelmerexReflectionException if any reflection exception occurs.
     */
    public static <T> T loadClassInstanceWithTypes(final String className, final Class<T> subType, final Class<?>[] constructorTypes, final Object... classParams) throws TelmerexReflectionException {
        try {
            // Class.forName initializes the class; asSubclass throws ClassCastException when the
            // class is not a subtype of subType.
            final Class<? extends T> foundClass = Class.forName(className).asSubclass(subType);
            // getConstructor finds only public constructors whose declared parameter types equal
            // constructorTypes exactly.
            final Constructor<? extends T> foundConstructor = foundClass.getConstructor(constructorTypes);
            return foundConstructor.newInstance(classParams);
        } catch (ClassNotFoundException e) {
            // Each checked reflection failure is wrapped with its cause kept.
            throw new TelmerexReflectionException("Unable to load request class, was not found on classpath", e);
        } catch (IllegalArgumentException e) {
            throw new TelmerexReflectionException("The arguments passed to the class constructor are illegal", e);
        } catch (InstantiationException e) {
            throw new TelmerexReflectionException("The specified class is abstract or an interface", e);
        } catch (IllegalAccessException e) {
            throw new TelmerexReflectionException("The specified constructor is inaccesible", e);
        } catch (InvocationTargetException e) {
            // This is the only failure that is logged before being rethrown.
            LOG.error("The constructor of the target class has thrown an exception", e);
            throw new TelmerexReflectionException("The constructor of the target class has thrown an exception", e);
        } catch (SecurityException e) {
            throw new TelmerexReflectionException("The given constructor is not accessible for security reasons", e);
        } catch (NoSuchMethodException e) {
            throw new TelmerexReflectionException("Unable to locate a constructor in the target class with the given parameters", e);
        } catch (ClassCastException e) {
            // This is rethrown unchecked and unwrapped, so callers catching only
            // TelmerexReflectionException will not see it.
            throw new ClassCastException("The target class does not match the specified target type");
        }
    }

    /**
     * Loads a class of any type with a certain prerequisite for the classParams array: the order and the type of the parameters in the array must exactly match the order and types of the parameters in the target
     * class constructor signature, otherwise a {@link TelmerexReflectionException} will be thrown
     *
     * @param className  - fully qualified class name to load, e.g. java.lang.String
     * @param subType    - the expected type of the target class; if a String class is expected to be loaded the target type should be String.class
     * @param classParams - the exact value of the class constructor parameters
     * @return new class instance according to the given classname and arguments
     * @throws TelmerexReflectionException if any reflection exception occurs.
     */
    public static <T> T loadClassInstance(final String className, final Class<T> subType, final Object... classParams) throws TelmerexReflectionException {

        // Types come from the runtime classes of the arguments, so a constructor declared with a
        // supertype, an interface or a primitive (int against Integer) is not matched; a null
        // argument throws NullPointerException here.
        final Class<?>[] paramTypes = new Class[classParams.length];
        for (int i = 0; i < classParams.length; i++) {
            paramTypes[i] = classParams[i].getClass();
        }

        return loadClassInstanceWithTypes(className, subType, paramTypes, classParams);
    }

    /**
     * Invokes a specified private method.
     *
     * @param o            - the object whose method is to be invoked.
     * @param methodName   - name of the private method
     * @param params       - parameters to the private method
     * @return object returned by the method.
     * @throws TelmerexReflectionException if any reflection exception occurs.
     */
    public static Object invokePrivateMethod(final Object o, final String methodName, final Object[] params) throws TelmerexReflectionException {
        Objects.requireNonNull(o);
        Objects.requireNonNull(methodName);
        Objects.requireNonNull(params);

        // The search runs from the object's own class up through its superclasses. The first
        // method with a matching name whose parameters take params wins, so a subclass method
        // shadows a superclass one with the same parameters.
        for (Method method : getAllMethods(o.getClass())) {

            if (methodName.equals(method.getName()) && takesArguments(method, params)) {
                method.setAccessible(true);

                try {
                    return method.invoke(o, params);
                } catch (IllegalAccessException e) {
                    throw new TelmerexReflectionException("The specified method is inaccessible", e);
                } catch (InvocationTargetException e) {
                    LOG.error("The method of the target class has thrown an exception", e);
                    throw new TelmerexReflectionException("The method of the target class has thrown an exception", e);
                }
            }
        }

        // Reached only when no method of that name taking these arguments exists in the hierarchy.
        throw new TelmerexReflectionException("Unable to find the method '" + methodName + "' of " + o.getClass());
    }

    /**
     * Invokes a specified private static method.
     *
     * @param c            the class of the invoked object
     * @param methodName  name of the private method
     * @param params      parameters to the private method
     * @return Object - the object returned by the method
     * @throws TelmerexReflectionException if any reflection exception occurs.
     */
    public static Object invokePrivateStaticMethod(final Class c, final String methodName, final Object[] params) throws TelmerexReflectionException {
        Objects.requireNonNull(c);
        Objects.requireNonNull(methodName);
        Objects.requireNonNull(params);

        for (final Method method : getAllMethods(c)) {

            // Instance methods with the same name are skipped, so a static one declared further up
            // can still be found.
            if (Modifier.isStatic(method.getModifiers()) && methodName.equals(method.getName()) && takesArguments(method, params)) {
                method.setAccessible(true);

                try {
                    // The receiver is null because the method is static.
                    return method.invoke(null, params);
                } catch (IllegalAccessException e) {
                    throw new TelmerexReflectionException("The specified method is inaccessible", e);
                } catch (InvocationTargetException e) {
                    LOG.error("The method of the target class has thrown an exception", e);
                    throw new TelmerexReflectionException("The method of the target class has thrown an exception", e);
                }
            }
        }

        throw new TelmerexReflectionException("Unable to find the static method '" + methodName + "' of " + c);
    }

    /**
     * Whether the method's parameters take the arguments: as many, each assignable (a primitive
     * from its wrapper), null for any object parameter.
     */
    private static boolean takesArguments(Method method, Object[] params) {
        return ClassUtils.isAssignable(ClassUtils.toClass(params), method.getParameterTypes(), true);
    }

    /**
     * Returns a list with all methods from the entire class hierarchy
     *
     * @param clazz - the class whose methods are to be returned
     * @return a list with all methods defined in the specified class
     */
    private static List<Method> getAllMethods(Class<?> clazz) {

        // The list starts with the class's own methods and continues up to Object. Methods
        // declared only in interfaces are not included.
        List<Method> allMethods = new ArrayList<>();

        Collections.addAll(allMethods, clazz.getDeclaredMethods());

        if (clazz.getSuperclass() != null) {
            allMethods.addAll(getAllMethods(clazz.getSuperclass()));
        }

        return allMethods;
    }

    /**
     * Helper method to extract a private field's value (any extra logic regarding e.g. principals etc. should be done outside of it)
     *
     * @param fieldOwner - the {@link Object} whose private field is invoked
     * @param fieldName  - the name of the private field which should be retrieved
     * @return the value of the specified private field
     * <p>
     * @throws NoSuchFieldException, IllegalAccessException
     */
    public static Object getPrivateField(Object fieldOwner, String fieldName) throws NoSuchFieldException, IllegalAccessException {

        // A field declared in a superclass is not found here; getPrivateFieldWithinSuperClasses
        // covers that case.
        Field privateField = fieldOwner.getClass().getDeclaredField(fieldName); // don't get field from superclass!
        privateField.setAccessible(true);

        return privateField.get(fieldOwner);
    }

    /**
     * Helper method to retrieving the value of a private field specified by its name; the field is looked up
     * only in the given class, not in its super classes or super interfaces.
     *
     * @param fieldOwner         - the class which declares the field
     * @param fieldOwnerInstance - the instance whose field value is to be returned
     * @param fieldName          - the name of the field whose value is to be returned
     *                  <p>
     * @return the value of the field specified by its name
     * @throws NoSuchFieldException, IllegalAccessException
     */
    public static Object getPrivateField(Class fieldOwner, Object fieldOwnerInstance, String fieldName) throws NoSuchFieldException, IllegalAccessException {

        // Passing the declaring class explicitly reaches a field that the instance's runtime class
        // does not declare itself.
        Field privateField = fieldOwner.getDeclaredField(fieldName); // don't get field from superClass! (for anonymous classes)
        privateField.setAccessible(true);

        return privateField.get(fieldOwnerInstance);
    }


    /**
     * Retrieves a private field from the instance provided, or any of its superclasses.
     *
     * @param fieldOwner       - instance of class to extract the private field from
     * @param fieldName        - field name which will be extracted from the instance provided
     * @return Object - value of the field, if found.
     * @throws NoSuchFieldException, IllegalAccessException
     */
    public static Object getPrivateFieldWithinSuperClasses(Object fieldOwner, String fieldName) throws IllegalAccessException, NoSuchFieldException {
        // Fields are ordered from Object down to the runtime class, so when a subclass hides a
        // superclass field of the same name, the superclass field is returned.
        List<Field> fields = getAllFieldsRec(fieldOwner.getClass());
        for(Field field : fields) {

            if(field.getName().equals(fieldName)) {
                field.setAccessible(true);
                return field.get(fieldOwner);
            }
        }

        // No message is given; the field name is not included.
        throw new NoSuchFieldException();
    }


    private static List<Field> getAllFieldsRec(Class<?> clazz) {

        List<Field> list = new ArrayList<>();

        // get the superClass if any, and process it recursevly
        final Class<?> superClazz = clazz.getSuperclass();
        if (superClazz != null) {

            list.addAll(getAllFieldsRec(superClazz));
        }

        // get the fields at this level
        list.addAll(Arrays.asList(clazz.getDeclaredFields()));

        return list;
    }

    /**
     * Helper method to set/inject a field of an object whose class definition is dynamically or programmatically constructed
     * because of the implementation details. Beware of the value type! Unboxing is not always possible.
     *
     * @param fieldOwner - the {@link Object} whose private field is to be set
     * @param fieldName  - the name of the private field which is to be set
     * @param value      - the current value of the private field; there's no check between target field type and parameter type! Make sure your value can be unboxed if private field is of primitive type.
     *                   <p>
     * @throws NoSuchFieldException, IllegalAccessException
     */
    public static void setPrivateField(Object fieldOwner, String fieldName, Object value) throws NoSuchFieldException, IllegalAccessException {

        Field privateField = fieldOwner.getClass().getDeclaredField(fieldName); // don't get field from superClass! (for anonymous classes)
        privateField.setAccessible(true);
        // Field.set unboxes for primitive fields; a mismatched type or a null value for a
        // primitive field throws IllegalArgumentException.
        privateField.set(fieldOwner, value);
    }

    /**
     * Helper method to set/inject a field specified by its name if it can't be reached from the current anonymous class or implementation;
     * the field is looked up only in the given class.
     *
     * @param fieldOwner         - the class which declares the field; it will not look into super classes or super interfaces.
     * @param fieldOwnerInstance - the instance whose field is to be set
     * @param fieldName          - the name of the private field which is to be set
     * @param value              - the current value of the private field; no check between target field type and parameter type! When unboxing might occur beware if the private field is primitive type.
     *                  <p>
     * @throws NoSuchFieldException, IllegalAccessException
     */
    public static void setPrivateField(Class fieldOwner, Object fieldOwnerInstance, String fieldName, Object value) throws NoSuchFieldException, IllegalAccessException {

        // The lookup is limited to fieldOwner, even when fieldOwnerInstance is a subclass
        // instance.
        Field privateField = fieldOwner.getDeclaredField(fieldName); // don't get field from superClass! (for anonymous classes)
        privateField.setAccessible(true);
        privateField.set(fieldOwnerInstance, value);
    }
}
