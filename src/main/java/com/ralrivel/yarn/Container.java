/*
 * Task run inside each launched container: it prints its arguments and a greeting to the
 * redirected stdout.
 */
package com.ralrivel.yarn;

import java.util.Arrays;

public class Container {

    public static void main(String[] args) throws Exception {
        System.out.println("Container: Initializing with params - " + Arrays.toString(args));
        System.out.println("Hello World!" );
        System.out.println("Container: Finalized");
    }
}
