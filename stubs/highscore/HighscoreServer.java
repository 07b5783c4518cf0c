/*
 * Stand-in for the online high-score server that game B (app.display.Engine) posts to, which cannot
 * be had. It reads the POST as Engine.startUpload and Engine.run write it: int type, UTF portal code,
 * UTF game code, then UTF key/value pairs XORed with the key "M4Fg213a1QsT" at the absolute byte
 * offset. It keeps the submitted scores per score group in memory while it runs, and answers a
 * submit (type 1) or a fetch (type 2) as Engine.run reads it: long time, int status 1, int rank of
 * the player (-1 for none), UTF group, int count, then up to 10 x (UTF name, UTF score).
 * Run it with: java -cp target/games-stubs.jar highscore.HighscoreServer [port, default 8765]
 * It listens on 127.0.0.1 only. It is kept out of the MIDlet jar.
 */
package highscore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HighscoreServer implements HttpHandler
{
	private static final byte KEY[] = "M4Fg213a1QsT".getBytes();

	/** Score group -> entries {name, score, uid}, highest score first; equal scores keep their order. */
	private final Map<String, List<String[]>> groups = new HashMap<String, List<String[]>>();

	public static HttpServer start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", new HighscoreServer());
		server.start();
		return server;
	}

	public static void main(String args[]) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		start(port);
		System.out.println("High-score stand-in on http://127.0.0.1:" + port + "/");
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		byte reply[] = null;
		int code = 405;
		if("POST".equals(exchange.getRequestMethod()))
			try
			{
				reply = answer(readAll(exchange.getRequestBody()));
				code = 200;
			}
			catch(Exception e)
			{
				// Not a request in Engine's form (short body, unknown type, score not a number).
				code = 400;
			}
		exchange.sendResponseHeaders(code, reply == null ? -1 : reply.length);
		if(reply != null)
		{
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		}
		exchange.close();
	}

	private synchronized byte[] answer(byte body[]) throws IOException
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		int type = in.readInt();
		in.readUTF(); // portal code
		in.readUTF(); // game code
		// The stream reads the same array, so unmasking it in place lets it read on past the header.
		for(int k = body.length - in.available(); k < body.length; k++)
			body[k] ^= KEY[k % KEY.length];
		Map<String, String> fields = new HashMap<String, String>();
		while(in.available() > 0)
			fields.put(in.readUTF(), in.readUTF());
		String group = fields.get("scoreGroup");
		String uid = fields.containsKey("ep-ms-uid") ? fields.get("ep-ms-uid") : "";
		if(group == null || (type != 1 && type != 2))
			throw new IOException("not a high-score request");
		List<String[]> list = groups.get(group);
		if(list == null)
			groups.put(group, list = new ArrayList<String[]>());
		int rank = -1;
		if(type == 1)
		{
			int score = Integer.parseInt(fields.get("score"));
			int at = 0;
			while(at < list.size() && Integer.parseInt(list.get(at)[1]) >= score)
				at++;
			String name = fields.get("playerName");
			list.add(at, new String[] { name == null ? "" : name, Integer.toString(score), uid });
			rank = at + 1;
		} else
		{
			// A fetch ranks the player's best entry, found by its uid.
			for(int i = 0; i < list.size() && rank == -1 && uid.length() > 0; i++)
				if(uid.equals(list.get(i)[2]))
					rank = i + 1;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeLong(System.currentTimeMillis());
		out.writeInt(1);
		out.writeInt(rank);
		out.writeUTF(group);
		int count = Math.min(10, list.size());
		out.writeInt(count);
		for(int i = 0; i < count; i++)
		{
			out.writeUTF(list.get(i)[0]);
			out.writeUTF(list.get(i)[1]);
		}
		return bytes.toByteArray();
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte buf[] = new byte[512];
		for(int n; (n = in.read(buf)) != -1;)
			bytes.write(buf, 0, n);
		return bytes.toByteArray();
	}
}
