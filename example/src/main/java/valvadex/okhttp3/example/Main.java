/*
 * Calls each command-line URL synchronously, then as an enqueued clone, inside one trace
 * transaction; each callback releases a permit and the loop takes two per URL, so the transaction
 * ends only after every call has answered.
 */
package valvadex.okhttp3.example;

import java.io.IOException;
import java.util.concurrent.Semaphore;

import okhttp3.*;
import valvadex.agent.trace.*;

// Calls each URL sync, then enqueued, in one transaction; prints the headers and steps.
public class Main implements Callback {

	private final Semaphore answers = new Semaphore(0);

	public static void main(String[] args) throws InterruptedException {
		Main main = new Main();
		OkHttpClient client = new OkHttpClient.Builder().build();
		TraceContext ctx = TraceContextManager.start("/example");
		for (String url : args) {
			Call call = client.newCall(new Request.Builder().url(url).build());
			try {
				main.onResponse(call, call.execute());
			} catch (IOException e) {
				main.onFailure(call, e);
			}
			// A Call runs only once, so the asynchronous run needs a clone.
			call.clone().enqueue(main);
			main.answers.acquire(2);
		}
		TraceContextManager.end();
		for (HttpcContext step : ctx.steps) {
			System.out.println("step: " + step);
		}
		// Stops the dispatcher's idle threads so the JVM can exit.
		client.dispatcher().executorService().shutdown();
	}

	public void onFailure(Call call, IOException e) {
		System.out.println(call.request().url() + " failed: " + e);
		answers.release();
	}

	public void onResponse(Call call, Response response) {
		// Prints response.request()'s headers, which include those that interceptors added to the
		// request.
		System.out.print(call.request().url() + " sent:\n" + response.request().headers());
		response.close();
		answers.release();
	}
}
