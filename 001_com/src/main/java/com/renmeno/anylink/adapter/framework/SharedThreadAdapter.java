/*
 * Adds trace logging and cross-thread trace linking to four adapter methods. Each method runs its
 * own guarded block and then defers to OriginMethod.call() for the result. On the delivering side,
 * deliverChannelWriteProcessor copies the current thread's txid and mtid into the message headers
 * and activity keys as w-caller and w-mtid. On the writing side, endpointWriteProcessor runs on a
 * thread with no trace context: it starts a transaction, takes those headers off, links to the
 * caller, and ends and detaches the transaction in a finally block. All logging is gated by
 * WeaveConf.debug_anylink7_enabled, and most failures in the added code are caught before the
 * original call is made.
 */
package com.renmeno.anylink.adapter.framework;

import com.renmeno.anylink.adapter.AdapterException;
import com.renmeno.anylink.adapter.framework.endpoint.EndpointConnection;
import com.renmeno.anylink.adapter.message.MessageDelegator;
import com.renmeno.anylink.runtime.channel.ChannelTask;

import java.util.Map;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.anylink7.WeaveConf;

@Weaving
public class SharedThreadAdapter {
	/**
	 * @param message
	 * @param endpointConnection
	 * @param onlyRequest
	 * @param serviceName
	 * @see com.renmeno.anylink.adapter.framework.SharedThreadAdapter#remoteIncomingMessageProcessor(Object, EndpointConnection, boolean, String)
	 */
	public void remoteIncomingMessageProcessor(Object message,
			EndpointConnection endpointConnection, boolean onlyRequest,
			String serviceName) {
		// The block only logs. Any Throwable, including one thrown by the message's toString, is
		// swallowed here so the original call below still runs.
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (WeaveConf.debug_anylink7_enabled) {
				Logger.println(getClass().getName()+"::remoteIncomingMessageProcessor message, endpointConnection, onlyRequest, serviceName");
				Logger.println("ctx="+ctx);
				if(ctx!=null)
					Logger.println("ctx.txid="+ctx.txid);
				Logger.println("message="+message);
				if(message!=null) {
					Logger.println("message="+message.getClass().getName());
					// The identity hash lets log lines from different methods be matched to the
					// same message object without relying on equals or toString.
					Logger.println("System.identityHashCode(message)="+System.identityHashCode(message));
				}
				Logger.println("-------------------------------------------------------\n\n");
			}
		} catch (Throwable e) {
			try {Logger.println("AnyLink7", e.getMessage());}catch(Throwable ee) {}
		}
		// This call sits outside the try, so its exceptions reach the caller unchanged.
		OriginMethod.call();
	}

	/**
	 * @param requestMessageContext
	 * @param message
	 * @param endpointConnection
	 * @param endpointReadProcessingIsRemoteIncomming
	 * @return
	 * @throws AdapterException
	 * @see com.renmeno.anylink.adapter.framework.SharedThreadAdapter#remoteIncomingMessageWorker(AdapterMessageContext, Object, EndpointConnection, boolean)
	 */
	private AdapterMessageContext remoteIncomingMessageWorker(AdapterMessageContext requestMessageContext ,
			Object message,
			EndpointConnection endpointConnection ,
			boolean endpointReadProcessingIsRemoteIncomming )
			throws AdapterException
			{
		// The block only logs, and the empty catch discards any failure so the original call still
		// runs.
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (WeaveConf.debug_anylink7_enabled) {
				Logger.println(getClass().getName()+"::remoteIncomingMessageWorker ctx="+ctx); 
				Logger.println("reqeustMesasgeContext="+requestMessageContext);
				Logger.println("message="+message);
				Logger.println("endpointConnection="+endpointConnection); 
				Logger.println("isWorker="+endpointReadProcessingIsRemoteIncomming); 
				if (requestMessageContext != null) {
					BizTx btx_local = requestMessageContext.bizTx;
					if (WeaveConf.debug_anylink7_enabled && btx_local.getMessage() != null) {
						if (WeaveConf.debug_anylink7_enabled) {
							Logger.println("System.identityHashCode(message)="+System.identityHashCode(message));
						}
					
						if (ctx != null && WeaveConf.debug_anylink7_enabled) {
							Logger.println("ctx.txid="+ctx.txid + 
									", ctx.mtid="+  ctx.mtid);
						}
					}
				}
			}
		} catch (Throwable e1) {
		}

		// The cast passes the original result straight through, and a null result stays null.
		return (AdapterMessageContext)OriginMethod.call();
			}
	
	/**
	 * @param context
	 * @param delegator
	 * @param endpointConnection
	 * @param replyContext
	 * @param workerChannel
	 * @param isController
	 * @param originMessage
	 * @throws AdapterException
	 * @see com.renmeno.anylink.adapter.framework.SharedThreadAdapter#deliverChannelWriteProcessor(AdapterMessageContext, MessageDelegator, EndpointConnection, AdapterReplyContext, ChannelTask, boolean, byte[])
	 */
	protected void deliverChannelWriteProcessor(AdapterMessageContext context,
			MessageDelegator delegator,
	        EndpointConnection endpointConnection,
	        AdapterReplyContext replyContext,
			ChannelTask workerChannel,
			boolean isController,
			byte[] originMessage) throws AdapterException {
		
		 try {
		    TraceContext ctx = TraceContextManager.getLocalContext();
			if (WeaveConf.debug_anylink7_enabled) {
				Logger.println(getClass().getName()+"::deliverChannelWriteProcessor");
				if(originMessage!=null) {
					Logger.println("System.identityHashCode(originMessage)="+System.identityHashCode(originMessage));	 
				}
			}
			
			// A null context skips all header work, and only the closing separator is logged.
			if(context!=null) {
				if (WeaveConf.debug_anylink7_enabled) {
					Logger.println("requestContext.rm="+context.rm);
					if(context.rm!=null) {
						Logger.println("System.identityHashCode(requestContext.rm)="+System.identityHashCode(context.rm));	
					}
				}
				
			BizTx btx_local = context.bizTx;
			if(btx_local!=null) {
				Object reqMsg = btx_local.getMessage();
				if (reqMsg != null) {
					if (WeaveConf.debug_anylink7_enabled) {
						Logger.println("System.identityHashCode(message)="+System.identityHashCode(reqMsg));	 
						Logger.println("ctx="+ctx); 
					}
					
					// Propagation needs a trace context on this thread. Without one, no w-caller
					// or w-mtid is written.
					if (ctx != null) {
						if (WeaveConf.debug_anylink7_enabled) {
							Logger.println("ctx.txid="+ctx.txid + 
									", ctx.mtid="+  ctx.mtid);
						}
						
						if (context != null && context.getMessageContext() != null) {
							// The ids are written as decimal strings, so txid 12345 becomes
							// "12345". endpointWriteProcessor later removes these headers and
							// parses them back with Long.valueOf.
							Map hdrs = context.getMessageContext().getMessageHeaders();
							if(hdrs!=null) {
								hdrs.put("w-caller", Long.toString(ctx.txid));
								hdrs.put("w-mtid", Long.toString(ctx.mtid));
							}
							if (WeaveConf.debug_anylink7_enabled) {
								Logger.println("headers="+hdrs);
							}
							// Activity keys are added even when the header map is null, so the ids
							// still travel by this route.
							context.getMessageContext().addActivityKey("w-caller", Long.toString(ctx.txid));
							context.getMessageContext().addActivityKey("w-mtid", Long.toString(ctx.mtid));
							if (WeaveConf.debug_anylink7_enabled) {
								Logger.println("requestContext.getMessageContext().getActivityKeyMap()="+context.getMessageContext().getActivityKeyMap());
							}
						}
					}
				}
			}
			}
		    if (WeaveConf.debug_anylink7_enabled) {
			Logger.println("-------------------------------------------------------\n\n");
		    }
		 } catch (Throwable e) {
		    try {Logger.println("AnyLink7", e.getMessage());}catch(Throwable ee) {}
		 }
		// This runs after the block whatever it caught, and exceptions from the original call
		// propagate.
		OriginMethod.call();
	}
	
	/**
	 * @param requestContext
	 * @param endpointConnection
	 * @return
	 * @throws AdapterException
	 * @see com.renmeno.anylink.adapter.framework.SharedThreadAdapter#endpointWriteProcessor(AdapterMessageContext, EndpointConnection)
	 */
	public boolean endpointWriteProcessor(AdapterMessageContext requestContext , EndpointConnection endpointConnection)
			throws AdapterException
	{
		// Records an AdapterException from the original call so endTx can report it. It stays null
		// on success.
		AdapterException ex = null;
		// Declared outside the try blocks so the newTx log can print what was read. Both stay null
		// when the headers lacked them.
		String txidStr = null;
		String mtidStr = null;
		long callerTxid = 0;
		long mapTxid = 0;
		// Captured once. If a transaction is started below, ctx is replaced by it, and that same
		// object is ended in the finally block.
		TraceContext ctx = TraceContextManager.getLocalContext();
		// Starts as true when the thread has no context, so if reading the context type throws, the
		// call is still treated as a transaction. It may start one and will detach the thread context
		// in the finally block.
		boolean isTx = ctx == null;
		try {
			// Only RequestOut contexts are traced. A null context gives false, so no transaction
			// is started and nothing is detached. Neither is a transaction already on the thread:
			// its own caller ends it.
			isTx = ctx == null && (requestContext!=null && requestContext.getContextType()==AdapterMessageContext.AdapterContextType.RequestOut );
			if(!isTx && WeaveConf.debug_anylink7_enabled) {
				Logger.println(getClass().getName()+"::endpointWriteProcessor skip contextType="+(requestContext==null?null:requestContext.getContextType())); 
			}
		}catch(Throwable t) {
			Logger.println("AnyLink7-ctxType", 60, t);
		}
		
		try {
			try {
				if (WeaveConf.debug_anylink7_enabled) {
					Logger.println(getClass().getName()+"::endpointWriteProcessor ctx="+ctx); 
				}
				
				if(requestContext!=null) {
					if (WeaveConf.debug_anylink7_enabled) {
						Logger.println("requestContext.rm="+requestContext.rm);
						if(requestContext.rm!=null) {
							Logger.println("System.identityHashCode(requestContext.rm)="+System.identityHashCode(requestContext.rm));	
						}
					}
				BizTx btx_local = requestContext.bizTx;
				if(btx_local!=null) {
					Object requestMessage = btx_local.getMessage();
					if (requestMessage != null) {
						if (WeaveConf.debug_anylink7_enabled) {
							Logger.println("System.identityHashCode(message)="+System.identityHashCode(requestMessage));
						}
					}
				}
				}
			} catch (Throwable t) {
				try {Logger.println("AnyLink7", t.getMessage());}catch(Throwable ee) {}
			}
			
			 try {
			   if (requestContext != null && requestContext.getMessageContext() != null) {
				 Map headers = requestContext.getMessageContext().getMessageHeaders();
				 if (WeaveConf.debug_anylink7_enabled) {
				   Logger.println("headers="+headers );
				 }
				 
				 if (WeaveConf.debug_anylink7_enabled) {
					 Logger.println("current ctx="+ctx);
				 }
				 
				 // start a new transaction and link it to the caller passed in the message headers
				 if (ctx == null && isTx) {
					 // startTx may return null. In that case nothing is linked, but isTx stays
					 // true, so the finally block still detaches the thread.
					 ctx = TxTrace.startTx(requestContext.getMessageContext().getStartBizTxId());
					 if (ctx != null) {
						 String bizTxCode = requestContext.getMessageContext().getStartBizTxCode();
						 String bizTxName = requestContext.getMessageContext().getStartBizTxName();
						 // Code and name are stored as given and may be null.
						 ctx.extraFields().put("bizTxCode", bizTxCode);
						 ctx.extraFields().put("bizTxName", bizTxName);
						 if (headers != null) {
							 // The caller's ids are consumed here so they are not forwarded as-is.
							 // They are written back with this transaction's txid only if linking
							 // succeeds, so zero or unparsable ids leave the headers removed.
							 txidStr =(String)headers.remove("w-caller");
						 	 mtidStr =(String)headers.remove("w-mtid");
						 	 if (WeaveConf.debug_anylink7_enabled) {
						 		 Logger.println("removed headers="+headers );
						 		 Logger.println("caller txidStr="+txidStr+ " mtidStr="+mtidStr);
						 	 }
				
						 	 if (txidStr != null && mtidStr != null) {
								 // Non-numeric text throws NumberFormatException. The catch below
								 // logs it, and the started transaction stays unlinked.
								 long mtid = Long.valueOf(mtidStr).longValue();
								 long txid = Long.valueOf(txidStr).longValue();
								 if (WeaveConf.debug_anylink7_enabled) {
						 			Logger.println("caller txid="+txid+" mtid="+mtid);
								 }
						 	 
								 // A zero in either id means no link. For example, w-mtid "0"
								 // leaves ctx.mtid untouched and the headers removed.
								 if (mtid !=0 && txid != 0) {
									 ctx.mtid = mtid;
									 ctx.mcaller_txid = txid;
							 
						 		 	// The ids are re-sent with this transaction's txid. For
						 		 	// example, caller txid 100 with mtid 7 and a new txid 205
						 		 	// gives w-caller "205" and w-mtid "7".
						 		 	if (ctx.txid != 0 && ctx.mtid != 0) {
						 		 		headers.put("w-caller", String.valueOf(ctx.txid));
						 		 		headers.put("w-mtid", String.valueOf(ctx.mtid));
						 		 		requestContext.getMessageContext().addActivityKey("w-caller",Long.toString(ctx.txid));
						 		 		requestContext.getMessageContext().addActivityKey("w-mtid",Long.toString(ctx.mtid));
						 		 	
						 		 	}
								 }
						 	 }
						 }
					 
					 }
					 if (ctx != null) {
						if (WeaveConf.debug_anylink7_enabled) {
							Logger.println("newTx "+ ctx.service_name
									+" caller txid="+txidStr+" mtid="+mtidStr);
						}
					 }
				 }	
			   }   
			 } catch (Throwable t) {
				 try {Logger.println("AnyLink7", t.getMessage());}catch(Throwable ee) {}
			 }
			
			if (WeaveConf.debug_anylink7_enabled) {
				Logger.println("-------------------------------------------------------\n\n");
			}
		} catch (Throwable e1) {
			try {
				// Post-decrement compares the old value, so errCnt 3 allows three log lines and
				// then the count goes negative.
				if(WeaveConf.errCnt-- >0) Logger.println("AnyLink7", e1.getMessage());
			} catch(Throwable ee) {
			}
		}
		
		try {
			// The boxed Boolean is unboxed to the return value. Only an AdapterException is stored
			// in ex; other throwables pass with ex null.
			return (Boolean)OriginMethod.callException();
		} catch (AdapterException e) {
			ex = e;
			throw e;
		} finally {
			// Runs after both success and failure. Its own failures are discarded so they never
			// mask the call's outcome.
			try {
				if (WeaveConf.debug_anylink7_enabled) {
					Logger.println("endProcessor finally ");
					Logger.println("ctx="+ctx);
				}
				// isTx holds only when the thread had no context, so endTx runs only for one started
				// above.
				if(ctx != null && isTx) {
					if (WeaveConf.debug_anylink7_enabled) {
						Logger.println("ctx.active_httpc_hash="+ctx.active_httpc_hash);
						Logger.println("endProcessor finally -------------------------------------------------------\n\n");
					}
					TxTrace.endTx(ctx, ex);
				}
				// Detach depends only on isTx, so it also runs when startTx returned null.
				if(isTx) {
					TraceContextManager.detach();
				}
			} catch (Throwable t) {
			}
		}
	}
}
