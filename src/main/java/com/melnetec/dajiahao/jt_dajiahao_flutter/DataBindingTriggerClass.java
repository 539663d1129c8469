/*
 * Declares an empty public class that has no members of its own.
 */
package com.melnetec.dajiahao.jt_dajiahao_flutter;

public class DataBindingTriggerClass {

}
