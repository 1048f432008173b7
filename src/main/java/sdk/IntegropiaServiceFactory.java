/*
 * Connects to RabbitMQ once, then runs each service as a consumer on its own channel, turning
 * deliveries into ItgMessage objects and publishing replies to the core exchange over one shared
 * publish channel. In sync mode the handler's return value is published at once; in async mode the
 * message is cached by track code and the handler answers later through sendResponse,
 * sendResponsePipeline or sendError. ServiceOptions decide whether the SDK acks, nacks or leaves
 * that to the handler.
 */
package sdk;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import model.ItgMessage;
import model.MessageFlag;
import model.MsSdkErrorModel;
import model.ServiceOptions;
import model.ServiceProviderConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.ItgMsException;
import utils.MessageCache;

public class IntegropiaServiceFactory implements IntegropiaHelper {
    private final static Logger LOGGER = LoggerFactory.getLogger(IntegropiaServiceFactory.class);

    private ServiceProviderConfig config;
    private Gson gson;
    /**
     * Maps a service name to its consume channel, filled after consuming starts; manual ack and
     * nack look channels up here.
     */
    private Map<String, Channel> consumeChannels;
    private Connection connection;
    private Channel publishChannel;
    /**
     * Holds incoming async messages by track code so later replies can copy their routing fields.
     */
    private MessageCache messageCache;

    public IntegropiaServiceFactory(ServiceProviderConfig config) throws ItgMsException {
        this.config = config;
        this.gson = new Gson();
        this.consumeChannels = new HashMap<>();
        this.messageCache = new MessageCache();
        // Runs last, after every field is set; a failure here makes construction throw, so no
        // instance exists without a connection.
        initiateConnection();
    }

    private void initiateConnection() throws ItgMsException {
        ConnectionFactory connectionFactory = new ConnectionFactory();
        connectionFactory.setHost(config.getRabbitMqHost());
        connectionFactory.setPort(config.getRabbitMqPort());
        connectionFactory.setUsername(config.getRabbitMqUsername());
        connectionFactory.setPassword(config.getRabbitMqPassword());
        try {
            this.connection = connectionFactory.newConnection();
            // Publishing uses this single channel for all services, while each service gets its
            // own consume channel.
            this.publishChannel = connection.createChannel();
        } catch (Exception e) {
            throw new ItgMsException("Connection failed", "failed to connect to rabbitMQ", false, e);
        }
    }

    @Override
    public void startSync(String serviceName, ItgServiceHandlerSync handler, ServiceOptions options) throws ItgMsException {
        try {
            Channel consumeChannel = this.connection.createChannel();

            Consumer consumer = new DefaultConsumer(consumeChannel) {
                @Override
                public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
                    // The auto-ack flag is passed on so a failed message is reported to the core
                    // only when the broker will not redeliver it.
                    boolean isSuccessful = handleSyncMessage(body, handler, options.isAutoAck());
                    // With auto-ack the broker already counts the delivery as acked; otherwise
                    // failure nacks with requeue, so the message returns to the queue.
                    if (!options.isAutoAck()) {
                        if (isSuccessful)
                            consumeChannel.basicAck(envelope.getDeliveryTag(), false);
                        else
                            consumeChannel.basicNack(envelope.getDeliveryTag(), false, true);
                    }
                }
            };
            startConsume(serviceName, options, consumeChannel, consumer);
            // Registered only after consuming starts, so a failed start records nothing; starting
            // the same name again replaces the earlier entry.
            consumeChannels.put(serviceName, consumeChannel);
        } catch (Exception e) {
            throw new ItgMsException("Failed to start service", "failed to start sync sevice", false, e);
        }
    }

    @Override
    public void startAsync(String serviceName, ItgServiceHandlerAsync handler, ServiceOptions options) throws ItgMsException {
        try {
            Channel consumeChannel = this.connection.createChannel();

            Consumer consumer = new DefaultConsumer(consumeChannel) {
                @Override
                public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
                    boolean isSuccessful = handleAsyncMessage(body, envelope, handler, options.isAutoAck());
                    // Manual ack also skips this step, leaving the delivery tag to the handler;
                    // success means only that the handler returned, not that a reply was sent.
                    if (!options.isAutoAck() && !options.isManualAck()) {
                        if (isSuccessful)
                            consumeChannel.basicAck(envelope.getDeliveryTag(), false);
                        else
                            consumeChannel.basicNack(envelope.getDeliveryTag(), false, true);
                    }
                }
            };
            startConsume(serviceName, options, consumeChannel, consumer);
            consumeChannels.put(serviceName, consumeChannel);
        } catch (Exception e) {
            throw new ItgMsException("Failed to start service", "failed to start sync sevice", false, e);
        }
    }

    @Override
    public void sendResponse(JsonObject data, String trackCode) throws ItgMsException {
        // The track code must belong to a message cached by an async delivery; sync messages are
        // never cached.
        ItgMessage message = messageCache.getMessage(trackCode);
        if (message == null) {
            throw new ItgMsException("Message not found", "message not found in cache", false);
        }
        publishResponse(data, message, MessageFlag.Normal, 0);
        // Removed only after a successful publish, so a failed publish leaves the entry for a
        // retry.
        messageCache.remove(trackCode);
    }

    @Override
    public void sendResponsePipeline(JsonObject data, String trackCode) throws ItgMsException {
        ItgMessage message = messageCache.getMessage(trackCode);
        if (message == null) {
            throw new ItgMsException("Message not found", "message not found in cache", false);
        }
        // Unlike sendResponse the entry stays cached, so several replies can be sent for one track
        // code.
        publishResponse(data, message, MessageFlag.Normal, 0);
    }

    @Override
    public void sendManualAck(String serviceName, long deliveryTag) throws ItgMsException {
        try {
            consumeChannels.get(serviceName).basicAck(deliveryTag, false);
        } catch (IOException e) {
            throw new ItgMsException("Failed to send manual ack", "Failed to send manual ack", false, e);
        }
    }

    @Override
    public void sendManualNack(String serviceName, long deliveryTag, boolean requeue) throws ItgMsException {
        try {
            consumeChannels.get(serviceName).basicNack(deliveryTag, false, requeue);
        } catch (IOException e) {
            throw new ItgMsException("Failed to send manual nack", "Failed to send manual nack", false, e);
        }
    }

    @Override
    public void sendError(String trackCode, boolean isBusinessError, ItgMsException error) throws ItgMsException {
        ItgMessage message = messageCache.getMessage(trackCode);
        if (message == null) {
            throw new ItgMsException("Message not found", "message not found in cache", false);
        }
        // A null error reports code 0, a null message and an empty stack trace; the entry stays
        // cached, and publish failures are only logged.
        sendMicroserviceErrorToCore((error != null) ? error.getErrorCode() : 0, (error != null) ? error.getMessage() : null, message, isBusinessError, (error != null) ? error.getStackTraceString(): "");
    }

    @Override
    public void sendError(String trackCode, boolean isBusinessError) throws ItgMsException {
        sendError(trackCode, isBusinessError, null);
    }

    private void startConsume(String serviceName, ServiceOptions options, Channel consumeChannel, Consumer consumer) throws IOException {
        // Example: provider "pay" and service "charge" give "pay/charge", used as the routing key;
        // the queue itself gets the prefixed name.
        String queueName = config.getProviderName() + '/' + serviceName;
        this.declareQueues(queueName, consumeChannel, options);
        // Limits how many unacknowledged deliveries this channel holds at once.
        consumeChannel.basicQos(options.getPrefetchCount());
        consumeChannel.basicConsume(config.getRabbitMqPrefix() + queueName, options.isAutoAck(), consumer);
    }

    private void declareQueues(String queueName, Channel consumeChannel, ServiceOptions options) throws IOException {
        Map<String, Object> args = null;
        // A TTL of 0 or below sets no queue argument; for example 30000 adds x-message-ttl of
        // 30000, which RabbitMQ reads as milliseconds.
        if (options.getMessageTTL() > 0) {
            args = new HashMap<>();
            args.put("x-message-ttl", options.getMessageTTL());
        }
        // Durable, not auto-deleted direct exchange shared by every service under this prefix.
        consumeChannel.exchangeDeclare(config.getRabbitMqPrefix() + "ms_ex", "direct", true, false, null);
        consumeChannel.queueDeclare(config.getRabbitMqPrefix() + queueName, false, false, options.isAutoDeleteQueue(), args);
        // Binds with the unprefixed name as routing key, so messages to this exchange must be
        // routed by provider/service without the prefix.
        consumeChannel.queueBind(config.getRabbitMqPrefix() + queueName, config.getRabbitMqPrefix() + "ms_ex", queueName);
    }

    private boolean handleSyncMessage(byte[] body, ItgServiceHandlerSync handler, boolean isAutoAck) {
        ItgMessage message = null;
        try {
            long startTime = new Date().getTime();
            message= getItgMessage(body);
            JsonObject responseData = handler.OnReceive(message.getPayload(), message.getTrackCode(), message.getState());
            // A null result still produces a reply, with an empty JSON object as payload.
            if (responseData == null) responseData = new JsonObject();
            publishResponse(responseData, message, MessageFlag.Normal, startTime);
            return true;
        } catch (Exception e) {
            catchHandlerException(body, message, e, isAutoAck);
            return false;
        }
    }

    private boolean handleAsyncMessage(byte[] body, Envelope envelope, ItgServiceHandlerAsync handler, boolean isAutoAck) {
        ItgMessage message = null;
        try {
            message= getItgMessage(body);
            // Cached before the handler runs so the handler can reply from inside OnReceive; if
            // the handler throws, the entry stays in the cache.
            messageCache.setMessage(message.getTrackCode(), message);
            handler.OnReceive(message.getPayload(), message.getTrackCode(), message.getState(), envelope.getDeliveryTag());
            return true;
        } catch (Exception e) {
            catchHandlerException(body, message, e, isAutoAck);
            return false;
        }
    }

    /**
     * Three outcomes: a parsed message with auto-ack gets an error reply to the core; a parsed
     * message without auto-ack is only logged, since the nack brings it back; with no parsed
     * message only the body length is logged, as no track code exists.
     */
    private void catchHandlerException(byte[] body, ItgMessage message, Exception e, boolean isAutoAck) {
        if (message != null) {
            if (isAutoAck) {
                if (e instanceof ItgMsException) {
                    sendMicroserviceErrorToCore(((ItgMsException) e).getErrorCode(), ((ItgMsException) e).getUserMessage(), message, ((ItgMsException) e).isBusinessError(), ((ItgMsException) e).getStackTraceString());
                }
                else {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    // Other exceptions are reported as non-business with code 0 and the full stack
                    // trace as text.
                    sendMicroserviceErrorToCore(0, e.getMessage(), message, false, sw.toString());
                }
            }
            else {
                LOGGER.error("Error occurred but auto-ack is false, so nack will send to rabbitmq for retry, [(trackCode:{})], [(message:{})]", message.getTrackCode(), message.toJson(gson));
            }
        }
        else {
            LOGGER.error("Exception in process message, [(body-length:{})]", body.length);
        }
    }

    private ItgMessage getItgMessage(byte[] body) throws ItgMsException {
        try {
            // Bodies are read as UTF-8; any parse failure, including malformed JSON, becomes an
            // ItgMsException with the cause kept.
            String strMessage = new String(body, StandardCharsets.UTF_8);
            return gson.fromJson(strMessage, ItgMessage.class);
        } catch (Exception e) {
            throw new ItgMsException("failed to process incoming message", "failed to deserialize itg message", false, e);
        }
    }

    private void publishResponse(JsonObject data, ItgMessage oldMessage, byte messageFlag, long startTime) throws ItgMsException {
        ItgMessage message = generateItgMessage(oldMessage, data, messageFlag, config.getInstanceKey());
        byte[] body = gson.toJson(message).getBytes(StandardCharsets.UTF_8);

        if (publishChannel.isOpen()) {
            try {
                // Every reply goes to the prefixed core_ex exchange with routing key "engine" and
                // no message properties.
                publishChannel.basicPublish(config.getRabbitMqPrefix() + "core_ex", "engine", null, body);
            } catch (IOException e) {
                throw new ItgMsException("Failed to send response", "failed to publish response process", false, e);
            }
        }
        else {
            throw new ItgMsException("Failed to send response", "publish channel is closed!", false);
        }
    }

    private void sendMicroserviceErrorToCore(long errorCode, String userMessage, ItgMessage message, boolean isBusinessError, String stacktrace) {
        // The original payload goes back as text in data, and the provider name marks where the
        // error came from.
        MsSdkErrorModel msSdkError = new MsSdkErrorModel(errorCode, userMessage, isBusinessError, message.getPayload() != null ? message.getPayload().toString() : null, config.getProviderName(), stacktrace);
        try {
            // Error replies reuse the normal publish path with the MicroserviceError flag; a
            // failure here is logged, not thrown, so handler error paths do not raise again.
            publishResponse(msSdkError.getJSONObject(), message, MessageFlag.MicroserviceError, 0);
        } catch (Exception e) {
            LOGGER.error("Exception in send error to core, [(trackCode:{})], [(log-message:{})], [(message:{})]", message.getTrackCode(), userMessage, message.toJson(gson));
        }
    }

    /**
     * Builds a reply that keeps the old message's routing and tracking fields, replaces the
     * payload with data, and sends an empty authorization object rather than the incoming one.
     */
    private ItgMessage generateItgMessage(ItgMessage oldMessage, JsonObject data, byte messageFlag, String instanceKey) {
        ItgMessage message = new ItgMessage();

        message.setProcessMap(oldMessage.getProcessMap());
        message.setPayload(data);
        message.setTrackCode(oldMessage.getTrackCode());
        message.setFlag(messageFlag);
        message.setAuthorization(new JsonObject());
        message.setChannelName(oldMessage.getChannelName());
        message.setServiceName(oldMessage.getServiceName());
        message.setState(oldMessage.getState());
        message.setFlowId(oldMessage.getFlowId());
        message.setCardCode(oldMessage.getCardCode());
        // An empty or null key leaves instanceKey null on the reply.
        if (instanceKey != null && !instanceKey.equals(""))
            message.setInstanceKey(instanceKey);
        return message;
    }
}
