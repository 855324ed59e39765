/*
 * Keeps each run's output history by id and applies appends and completion on the worker, so
 * retain's byte accounting is not interleaved with other writes. A caller registers a history with
 * add, sends batches with append, finishes it with complete and drops it with remove. After
 * remove, get fails with 404. Retention clears whole logs, completed histories first, to hold the
 * total under totalHistoryBytes.
 */
package com.altatix.runner.output

import com.altatix.runner.RunnerException
import com.altatix.runner.RunnerLimits
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

// All history mutations go through one worker coroutine reading a channel of
// capacity [RunnerLimits.activeRuns]; append/complete suspend until their write
// has been applied.
class OutputHistories(scope:CoroutineScope,private val limits:RunnerLimits)
{
    private class Write(val history:OutputHistory, val fragments:List<OutputFragment>?, val complete:Boolean, val reply:CompletableDeferred<Unit>)

    private val entries=ConcurrentHashMap<String,OutputHistory>()
    private val writes=Channel<Write>(limits.activeRuns)

    init
    {
        scope.launch {
            for(write in writes)
            {
                try
                {
                    val history=write.history
                    // Identity, not id, is compared, so writes for a history that was removed or
                    // replaced by a later same-id add are skipped but still acknowledged.
                    if(entries[history.id]===history)
                    {
                        // Fragments arriving after completion are discarded.
                        if(!history.completed)
                        {
                            write.fragments?.let {
                                retain(history,it)
                            }
                        }
                        if(write.complete)
                        {
                            history.completed=true
                            history.log.close()
                        }
                    }
                    write.reply.complete(Unit)
                }
                catch(failure:Throwable){write.reply.completeExceptionally(failure)}
            }
        }
    }

    private fun retain(history:OutputHistory,fragments:List<OutputFragment>)
    {
        val added=fragments.sumOf{it.bytes}
        val current=entries.values.associateWith{it.log.stats().bytes}
        // Projected size of this history after the append, capped at historyBytes;
        // completed histories, then the oldest by sequence, are cleared until the
        // projected total fits totalHistoryBytes.
        val retained=minOf((current[history]?:0L)+added,limits.historyBytes.toLong())
        // E.g. sizes 400, 300 and 200 (this history), with 150 added and a cap of 1000, give
        // retained 350 and total 900−200+350=1050.
        var total=current.values.sum()-(current[history]?:0L)+retained
        for(candidate in entries.values.sortedWith(compareBy<OutputHistory>{!it.completed}.thenBy{it.sequence}))
        {
            if(total<=limits.totalHistoryBytes)break
            // For the appending history, its pre-append size is subtracted, because the new
            // fragments are appended after this loop and are not cleared.
            val before=if(candidate===history)retained-added else(current[candidate]?:0L)
            total-=before
            candidate.log.clear()
        }
        history.droppedBytes+=fragments.sumOf{it.dropped}
        history.log.append(fragments,fragments.size,added)
    }

    /**
     * This replaces any same-id entry, and the old history's queued writes become no-ops.
     */
    fun add(id:String,sequence:Long):OutputHistory{val history=OutputHistory(id,sequence,limits);entries[id]=history;return history}
    fun remove(id:String){entries.remove(id)?.log?.let{it.clear();it.close()}}
    fun get(id:String)=entries[id]?:throw RunnerException(404,"That run's output is no longer retained.")

    suspend fun append(history:OutputHistory,fragments:List<OutputFragment>)
    {
        // Empty batches return without queueing or waiting.
        if(fragments.isEmpty())return
        val reply=CompletableDeferred<Unit>()
        writes.send(Write(history,fragments,false,reply))
        // This rethrows any failure the worker hit while applying this write.
        reply.await()
    }

    suspend fun complete(history:OutputHistory)
    {
        val reply=CompletableDeferred<Unit>()
        writes.send(Write(history,null,true,reply))
        reply.await()
    }
}
