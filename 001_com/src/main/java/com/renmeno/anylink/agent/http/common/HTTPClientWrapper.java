/*
 * Traces asynchronous outbound HTTP calls. When the calling thread has a trace context, execute
 * fills an HttpCallSpec from the request URI, sets the trace headers on the request and opens a
 * call record with TxHttpC.startHttpCall before delegating to OriginMethod.call(). The returned
 * Future is then wrapped in AnyLinkHttpFuture, which ends that record when a get finishes, fails
 * or times out, or when the future is cancelled. The other execute overload only delegates.
 */
package com.renmeno.anylink.agent.http.common;

import com.tmaxsoft.schemas.anylink.EncryptAlgorithmType;
import com.tmaxsoft.schemas.anylink.HttpOutboundRuleInfo;

import java.net.URI;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.anylink7.WeaveConf;

@Weaving
public class HTTPClientWrapper {
	public Future<HttpResponse> execute(HttpUriRequest request,
			HttpClientContext context, final HttpEventHandlerInterface handler) {
		// A null context means no tracing, and the original Future is returned unwrapped.
		TraceContext ctx = TraceContextManager.getLocalContext();
		HttpcContext hctx = null;
		try {
			if (WeaveConf.debug_anylink7_enabled) {
				Logger.println(getClass().getName()+"::Future execute ctx="+ctx);
			}
			if (ctx != null) {
				if (WeaveConf.debug_anylink7_enabled) {
					Logger.println("ctx.txid="+ctx.txid + " ctx.mtid="+ctx.mtid);
				}
				HttpCallSpec call = new HttpCallSpec();
				if (WeaveConf.debug_anylink7_enabled) {
					Logger.println("HttpUriRequest="+request);
					Logger.println("HttpClientContext="+context);
				}
				if (request != null) {
					URI uri = request.getURI();
					if(uri!=null) {
						// Only the path is kept, without the query. getPort gives -1 when the URI
						// has no explicit port.
						call.url = uri.getPath();
						call.host = uri.getHost();
						call.port = uri.getPort();
					}
				}
				call.driver ="AnyLink";
				long stepId = 0;
				if(request!=null) {
					// The POID header is set whenever there is a context and a request, regardless
					// of the flags below.
					request.setHeader(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
					if (ConfMTrace.stat_mtrace_enabled) {
						request.setHeader(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
					}
					if (ConfMTrace.mtid_mtrace_enabled) {
						// The caller header needs a nonzero mtid. Otherwise stepId stays 0, and
						// that 0 is recorded in the spec.
						if(ctx.mtid!=0){ 
							stepId = TraceContext.getNextCallerStepId();
							request.setHeader(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));
						}
					}
				}
				if (WeaveConf.debug_anylink7_enabled) {
					Logger.println("stepId="+stepId);
					Logger.println("headers="+request.headerIterator().toString());
					Logger.println("request.getFirstHeader(ConfMTrace._trace_mtrace_poid_key)="+request.getFirstHeader(ConfMTrace._trace_mtrace_poid_key));
					Logger.println("request.getFirstHeader(ConfMTrace._trace_mtrace_spec_key1)="+request.getFirstHeader(ConfMTrace._trace_mtrace_spec_key1));
					Logger.println("request.getFirstHeader(ConfMTrace._trace_mtrace_caller_key)="+request.getFirstHeader(ConfMTrace._trace_mtrace_caller_key));
				}
				call.stepId = stepId;
				// hctx is non-null only if the code reaches this point and startHttpCall returns a
				// non-null record. An earlier exception leaves the Future unwrapped.
				hctx = TxHttpC.startHttpCall(call);
				if (WeaveConf.debug_anylink7_enabled) {
					Logger.println("-------------------------------------------------------\n\n");
				}
			}
		} catch (Throwable e) {
			Logger.println("Future execute"+e.getMessage());
		}
		
		// Kept outside the try, so exceptions from the original call reach the caller.
		Future<HttpResponse> fu = (Future<HttpResponse> )OriginMethod.call();
		
		try {
			if (hctx != null) {
				// Wrapping ties the end of the call record to the caller's use of the Future.
				fu = new AnyLinkHttpFuture(fu, hctx);
			}
		} catch (Throwable e) {
			Logger.println("Future execute"+e.getMessage());
		}
		return fu;
	}

	/**
	 * No tracing here. The result is passed through.
	 */
	public boolean execute(URI uri, Header header, HttpOutboundRuleInfo.HttpMethod method, byte[] msg,
			String charsetName, EncryptAlgorithmType encryptAlgorithmType,
			HttpEventHandlerInterface httpInboundEventHandler) throws Exception {
		return (boolean)OriginMethod.call();
	}

	/**
	 * Delegates every Future method to out. It ends the call record on get or cancel and then
	 * nulls hCtx, so a later get or cancel passes null to endHttpCall.
	 */
	public static class AnyLinkHttpFuture implements Future<HttpResponse>{
		Future<HttpResponse> out;
		Object hCtx;
		public AnyLinkHttpFuture(Future<HttpResponse> fu, Object hctx) {
			this.out = fu;
			this.hCtx = hctx;
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			// Cancellation is reported with status 0 and no reason or error, whatever cancel
			// returned.
			boolean r = out.cancel(mayInterruptIfRunning);

			try {TxHttpC.endHttpCall(hCtx, 0, null, null);hCtx=null;}catch(Throwable e) {}
			return r;
		}

		@Override
		public boolean isCancelled() {
			// Status queries never end the record.
			return out.isCancelled();
		}

		@Override
		public boolean isDone() {
			return out.isDone();
		}

		@Override
		public HttpResponse get() throws InterruptedException, ExecutionException {
			HttpResponse res=null;
			Throwable f=null;
			try {
				// Catching Throwable and rethrowing it compiles because the try can only throw
				// InterruptedException or ExecutionException.
				res = out.get();
			}catch(Throwable t) {
				f = t;
				throw t;
			} finally {
				// The finally block ends the record on both paths. On failure res is null, so
				// status 0 is recorded with the throwable.
				try {endFuture(res, f);}catch(Throwable e) {}
			}
			return res;
		}

		private void endFuture(HttpResponse res, Throwable f) {
			int sc = 0;
			String sp = null;
			if(res!=null) {
				// Status code and reason phrase come from the response's status line.
				sc=res.getStatusLine().getStatusCode();
				sp=res.getStatusLine().getReasonPhrase();
			}
			TxHttpC.endHttpCall(hCtx, sc, sp, f);
			hCtx = null;
		}

		@Override
		public HttpResponse get(long timeout, TimeUnit unit)
				throws InterruptedException, ExecutionException, TimeoutException {
			HttpResponse res=null;
			Throwable f = null;
			try {
				// A TimeoutException also ends the record with that throwable, so the result of a
				// later successful get is not recorded.
				res = out.get(timeout, unit);
			} catch(Throwable t) {
				f = t;
				throw t;
			} finally {
				try {endFuture(res, f);}catch(Throwable e) {}
			}
			return res;
		}
		
	}
}
