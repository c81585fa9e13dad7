/*
 * Defines replacement copies of a fixed set of classes straight into a class loader. It calls the
 * protected ClassLoader methods findLoadedClass and defineClass through reflection, and takes the
 * class bytes from a resource whose URL path contains "bxm-context.jar!". The static initializer
 * gets the two method handles and chooses a policy from system properties. alternativeClassLoad
 * then uses them under a lock on the thread's context class loader. The policy decides which
 * loader in the parent chain receives each definition, and a static flag lets the work run only
 * once.
 */
package bxm.context;

import bxm.common.util.StringUtils;
import bxm.instance.loader.classloading.instrument.ClassResourceReader;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ClassUtils;

/**
 * Spring Resolvable 객체의 로딩을 위한 Class Definer
 *
 */
abstract class AlternativeClassDefiner {

	
	/**
	 * ClassLoader를 위임방식으로 호출한다.
	 */
	public static String ALTERNATIVE_SPRING_CLASSES_POLICY_PF = "spring.alternative.classloading.parentfirst";
	/**
	 * ClassLoader를 위임방식으로 호출하지 않는다.
	 */
    public static String ALTERNATIVE_SPRING_CLASSES_POLICY_CF = "spring.alternative.classloading.childfirst";
    /**
     * 커스텀클래스를 로딩하지 않는다.
     */
    public static String ALTERNATIVE_SPRING_CLASSES_POLICY_NONE = "spring.alternative.classloading.none";
    private static Logger logger = LoggerFactory.getLogger(AlternativeClassDefiner.class);

    /**
     * Each name is looked up as a resource by turning dots into slashes and adding ".class", so
     * "org.springframework.beans.CachedIntrospectionResults" becomes
     * "org/springframework/beans/CachedIntrospectionResults.class".
     */
    static Set<String> ALTERNATIVE_SPRING_CLASSES = new HashSet<String>(Arrays.asList(
    		"org.springframework.beans.CachedIntrospectionResults",
    		"org.apache.ibatis.ognl.SimpleNode"
    		
    ));
    
    /**
     * findMd and defineMd are set in the static block. If that block fails, the policy becomes
     * NONE, so alternativeClassLoad returns before it would use a missing handle.
     */
    private static Method findMd;
    private static Method defineMd;
    /**
     * This is one flag for the whole class, not one per loader. It is set in the finally block
     * after the first pass, whatever that pass's outcome, and it is read again inside the lock.
     */
    private static volatile boolean alterLoaded=false;
    private static POLICY policy;
    
    static {
        try {

            findMd = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class);
            findMd.setAccessible(true);

            defineMd = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
            defineMd.setAccessible(true);
            
            // The properties are checked in the order PF, CF, NONE, and the first whose value
            // parses as true (case-insensitive) wins. For example, with both CF and NONE set to
            // "true" the policy is CF. When none is set, the policy falls back to parent-first.
            if(Boolean.valueOf(System.getProperty(ALTERNATIVE_SPRING_CLASSES_POLICY_PF)))
            	policy = POLICY.ALTERNATIVE_SPRING_CLASSES_POLICY_PF;
            else if(Boolean.valueOf(System.getProperty(ALTERNATIVE_SPRING_CLASSES_POLICY_CF)))
            	policy = POLICY.ALTERNATIVE_SPRING_CLASSES_POLICY_CF;
            else if(Boolean.valueOf(System.getProperty(ALTERNATIVE_SPRING_CLASSES_POLICY_NONE)))
            	policy = POLICY.NONE;
            else
            	policy = POLICY.ALTERNATIVE_SPRING_CLASSES_POLICY_PF;
        } catch (Exception e) {
            // Without the handles no class can be defined, so nothing is loaded.
            logger.warn("alternative class loading is disabled.", e);
            policy = POLICY.NONE;
        }

    }
    
    enum POLICY {
		NONE,
		ALTERNATIVE_SPRING_CLASSES_POLICY_PF,
		ALTERNATIVE_SPRING_CLASSES_POLICY_CF;
	}

    
    /**
     * 대체 Class 모듈로부터 읽혀지는 Class명들을 로딩한다.
     */
    static void alternativeClassLoad(){
    	logger.debug("spring.alternative.classloading policy : [{}]", policy);
    	// With NONE the method returns before taking the lock, and alterLoaded is never set.
    	if(POLICY.NONE == policy){
    		return;
    	}
        try {
            ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
            
            // lock을 잡는다.
            synchronized(contextClassLoader){
                
                // A thread that waited on the same loader's lock sees the flag set by the first
                // thread and returns without scanning again.
                if(alterLoaded) return; // 로딩된 이후.
                
                try{
                    for(String classname : ALTERNATIVE_SPRING_CLASSES){
        
                        String resourcename = ClassUtils.convertClassNameToResourcePath(classname)+".class";
                        
                        // A name this loader already holds is skipped, because defining it a
                        // second time in the same loader would fail.
                        Object found = findMd.invoke(contextClassLoader, classname);
                        logger.debug("{} class [{}] is finded.", classname, found);
                        
                        if(found != null){
                            continue;
                        }
                        
                        Enumeration<URL> resources = contextClassLoader.getResources(resourcename);
                        
                        byte[] classbytes = null;
                        if(resources != null){
                            // Only the first URL whose path contains "bxm-context.jar!" supplies
                            // the bytes, and copies in other jars are passed over. If no URL
                            // matches, classbytes stays null.
                            while(resources.hasMoreElements()){
                                URL url = resources.nextElement();
                                if(StringUtils.hasText(url.getPath())){
                                    if(url.getPath().contains("bxm-context.jar!")){
                                        logger.debug("define alternative {}", classname);
                                        classbytes = ClassResourceReader.readClassResource(url.openStream());
                                        break;
                                    }
                                }
                            }
                        }
                        
                        // broken classbytes
                        if(classbytes == null || classbytes.length < 8){
                            // Fewer than 8 bytes cannot even hold a class file's magic number and
                            // version header, so such input is skipped like a missing resource.
                            continue;
                        }
                            
                        
                        ClassLoader targetLoader = contextClassLoader;
                        // lookup target classloader
                        if(POLICY.ALTERNATIVE_SPRING_CLASSES_POLICY_PF == policy){
                            
                            // Parent-first climbs while the parent can still see the resource, so
                            // the class lands in the highest loader that sees it. For example,
                            // context loader C has parent P, which sees the resource, and
                            // grandparent G, which does not: the target is P.
                            while(targetLoader.getParent() != null){
                                if(targetLoader.getParent().getResource(resourcename) != null){
                                    targetLoader = targetLoader.getParent();
                                }else{
                                    break;
                                }
                            }
                            
                        }else if(POLICY.ALTERNATIVE_SPRING_CLASSES_POLICY_CF == policy){
                            
                            // Child-first keeps the context loader if it sees the resource itself.
                            // Otherwise it walks up to the first ancestor that does, or stops at
                            // the loader whose parent is null.
                            while(targetLoader.getResource(resourcename) == null && targetLoader.getParent() != null){
                                targetLoader = targetLoader.getParent();
                            }
                            
                        }
                        
                        // A copy the chosen loader already holds is kept. Any other error here ends
                        // the whole loop. It is logged below, and names later in the set stay
                        // undefined.
                        if(findMd.invoke(targetLoader, classname) != null){
                            continue;
                        }
                        // The whole buffer, from offset 0 to classbytes.length, is passed as the
                        // class definition.
                        Object defined = defineMd.invoke(targetLoader, classname, classbytes, 0, classbytes.length);
                        logger.debug("defined alternative {} [{}].",classname,defined);
                        
                    }
                }finally{
                    // Because this runs in finally, a pass that threw is not retried on later
                    // calls either.
                    alterLoaded = true; // 여러번 수행되지 않도록 로딩완료 flag 설정
                }
                
            }
        } catch (Throwable  e) {
            // Every failure, including one wrapped from a reflective call, is only logged, and the
            // caller carries on without the replacement classes.
            logger.warn("alternative classes for Spring ApplicaitonContext loading is failed.", e);
        }
    }
    
    
}
