// A stand-in for the Integropia core engine, which is not to be had here. It only sends the SDK its
// requests and reads its answers over RabbitMQ, for the example and the tests; it routes no flows.
package core;

import com.google.gson.Gson;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DeliverCallback;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import model.ItgMessage;
import model.ServiceProviderConfig;

public class CoreEngineStub implements AutoCloseable {
    private final ServiceProviderConfig config;
    private final Gson gson = new Gson();
    private final BlockingQueue<ItgMessage> answers = new LinkedBlockingQueue<>();
    private final Connection connection;
    private final Channel channel;

    public CoreEngineStub(ServiceProviderConfig config) throws IOException, TimeoutException {
        this.config = config;
        ConnectionFactory connectionFactory = new ConnectionFactory();
        connectionFactory.setHost(config.getRabbitMqHost());
        connectionFactory.setPort(config.getRabbitMqPort());
        connectionFactory.setUsername(config.getRabbitMqUsername());
        connectionFactory.setPassword(config.getRabbitMqPassword());
        connection = connectionFactory.newConnection();
        channel = connection.createChannel();

        String prefix = config.getRabbitMqPrefix();
        channel.exchangeDeclare(prefix + "ms_ex", "direct", true, false, null);
        channel.exchangeDeclare(prefix + "core_ex", "direct", true, false, null);
        String queue = channel.queueDeclare().getQueue();
        channel.queueBind(queue, prefix + "core_ex", "engine");
        DeliverCallback onAnswer = (consumerTag, delivery) ->
                answers.add(gson.fromJson(new String(delivery.getBody(), StandardCharsets.UTF_8), ItgMessage.class));
        channel.basicConsume(queue, true, onAnswer, consumerTag -> { });
    }

    /** Publishes a request to the service serviceName of the config's provider. */
    public void send(String serviceName, ItgMessage message) throws IOException {
        byte[] body = gson.toJson(message).getBytes(StandardCharsets.UTF_8);
        channel.basicPublish(config.getRabbitMqPrefix() + "ms_ex", config.getProviderName() + '/' + serviceName, null, body);
    }

    /** The next answer that the SDK published to the core, or null when none came within timeoutMillis. */
    public ItgMessage receive(long timeoutMillis) throws InterruptedException {
        return answers.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() throws IOException {
        connection.close();
    }
}
