/*
 * One stream's output chunk; bytes estimates it as 2×chars+128.
 */
package com.altatix.runner.output

data class OutputFragment(val stream:String,val at:Long,val text:String="",val dropped:Long=0)
{
    val bytes get()=(text.length*2)+128
}
