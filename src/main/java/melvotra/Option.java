package melvotra;

import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

import melvotra.util.TeciProps;

public class Option<T> {
    public final String keyEnv;
    public final String keyAppPrefs;
    public final String keyArg;
    public final T valDefault;
    public final Function<String, T> valParser;

    public Option(String keyAppPrefs, String keyEnv, String keyArg, T valDefault, Function<String, T> valParser) {
        assert keyEnv != null;
        assert keyAppPrefs != null;
        assert keyArg != null;
        assert valDefault != null;
        assert valParser != null;
        
        this.keyEnv = keyEnv;
        this.keyAppPrefs = keyAppPrefs;
        this.keyArg = keyArg;
        this.valDefault = valDefault;
        this.valParser = valParser;
    }
    
    public T getValue( TeciProps appPrefs ){ return getValue( appPrefs, System.getenv(), System.getProperties()); }

    public T getValue(){ return getValue( null, System.getenv(), System.getProperties()); }

    public T getValue( TeciProps appPrefs, Map<String, String> env, Properties jvmArgs ){
        T val = valDefault;
        
        if( appPrefs != null && containsKeyIgnoreCase( appPrefs, keyAppPrefs ) ){
            try {
                val = valParser.apply( getValueIgnoreCase(appPrefs, keyAppPrefs) );
            } catch( Throwable t ){
                t.printStackTrace();
            }
        }
        if( env != null && containsKeyIgnoreCase( env, keyEnv ) ){
            try {
                val = valParser.apply( getValueIgnoreCase(env, keyEnv) );
            } catch( Throwable t ){
                t.printStackTrace();
            }
        }
        if( jvmArgs != null && containsKeyIgnoreCase( jvmArgs, keyArg ) ){
            try {
                val = valParser.apply( getValueIgnoreCase(jvmArgs, keyArg) );
            } catch( Throwable t ){
                t.printStackTrace();
            }
        }
        return val;
    }
    
    
    
    private static boolean containsKeyIgnoreCase( Hashtable haystack, String needle ){
        return haystack.keySet().stream().anyMatch( key -> ((String)key).equalsIgnoreCase(needle) );
    }

    private static boolean containsKeyIgnoreCase( Map haystack, String needle ){
        return containsKeyIgnoreCase( new Hashtable(haystack), needle );
    }

    private static String getValueIgnoreCase( Hashtable haystack, String needle ){
        String foundKey = (String) haystack.keySet().stream().filter( key -> ((String)key).equalsIgnoreCase(needle) ).findAny().get();
        return (String) haystack.get( foundKey );
    }

    private static String getValueIgnoreCase( Map haystack, String needle ){
        return getValueIgnoreCase( new Hashtable(haystack), needle );
    }
}
