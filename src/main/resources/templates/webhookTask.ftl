[@ww.textfield name="tmanWhPayloadUrl" label="Webhook Payload URL" required='true'/]
[@ww.textfield name="tmanWhContentType" label="Content Type" required='true'/]
[@ww.textarea name="tmanWhPayloadData" label="Payload Data" rows="8" required='true'/]
