package kd.bos.kdtx.common;

import java.util.HashMap;

/**
 * Stand-in for the Cosmic platform's eventual-consistency parameter: a map of named values.
 */
public class CommonParam extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
