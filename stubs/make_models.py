#!/usr/bin/python3
"""Stand-ins for the app's voice models and speaker data (the real voice is not to be had).

Writes src/main/assets/tts_enc_sim_v088.onnx, tts_dec_sim_v088.onnx and tts_conf_embs_v088.json.
The encoder gives each valid phoneme ceil(8 * scale) frames; the decoder turns the frames into a
tone, 256 samples a frame, whose pitch follows the phoneme ids (through m_p) and the speaker
embedding g. Run with Debian's python3-onnx: /usr/bin/python3.
"""
import json
import os

import numpy as np
import onnx
from onnx import TensorProto, helper, numpy_helper

ASSETS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "assets")
HOP = 256
SAMPLE_RATE = 22050


def const(name, value, dtype=np.float32):
    return numpy_helper.from_array(np.array(value, dtype=dtype), name)


def save(nodes, name, inputs, outputs, inits):
    graph = helper.make_graph(nodes, name, inputs, outputs, inits)
    model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)])
    model.ir_version = 7
    onnx.checker.check_model(model)
    onnx.save(model, os.path.join(ASSETS, name + ".onnx"))


def encoder():
    n = helper.make_node
    nodes = [
        n("Cast", ["x"], ["xf"], to=TensorProto.FLOAT),
        n("Unsqueeze", ["xf", "axis1"], ["xf3"]),                         # [1,1,N]
        n("Mul", ["xf3", "ones192"], ["ids192"]),                         # [1,192,N]
        # g and lang_emb are left to the decoder's pitch: here they only add zeros.
        n("ReduceMean", ["lang_emb"], ["lang_mean"], keepdims=0),
        n("ReduceMean", ["g"], ["g_mean"], keepdims=0),
        n("Add", ["lang_mean", "g_mean"], ["emb_sum"]),
        n("Mul", ["emb_sum", "zero"], ["emb_zero"]),
        n("Mul", ["ids192", "c001"], ["m_p0"]),
        n("Add", ["m_p0", "emb_zero"], ["m_p"]),
        n("Mul", ["ids192", "zero"], ["logs_p"]),
        n("Shape", ["x"], ["xshape"]),
        n("Gather", ["xshape", "one_i"], ["len"]),                        # N
        n("Range", ["zero_i", "len", "one_i"], ["pos"]),
        n("Less", ["pos", "x_lengths"], ["valid"]),
        n("Cast", ["valid"], ["valid_f"], to=TensorProto.FLOAT),
        n("Reshape", ["valid_f", "shape11n"], ["x_mask"]),                # [1,1,N]
        n("Mul", ["scale", "eight"], ["s8"]),
        n("Ceil", ["s8"], ["frames"]),
        n("Mul", ["x_mask", "frames"], ["w_ceil"]),
        n("ReduceSum", ["w_ceil"], ["total"], keepdims=0),
        n("Cast", ["total"], ["total_i"], to=TensorProto.INT64),
        n("Reshape", ["total_i", "shape1"], ["y_mask"]),                  # [1]: the frame count
    ]
    inits = [const("axis1", [1], np.int64), const("ones192", np.ones((1, 192, 1))),
             const("c001", 0.01), const("zero", 0.0), const("one_i", 1, np.int64),
             const("zero_i", 0, np.int64), const("shape11n", [1, 1, -1], np.int64),
             const("eight", 8.0), const("shape1", [1], np.int64)]
    inputs = [helper.make_tensor_value_info("x", TensorProto.INT32, [1, "N"]),
              helper.make_tensor_value_info("x_lengths", TensorProto.INT64, [1]),
              helper.make_tensor_value_info("g", TensorProto.FLOAT, [1, 512, 1]),
              helper.make_tensor_value_info("lang_emb", TensorProto.FLOAT, [1, 4, 1]),
              helper.make_tensor_value_info("scale", TensorProto.FLOAT, [])]
    outputs = [helper.make_tensor_value_info("m_p", TensorProto.FLOAT, [1, 192, "N"]),
               helper.make_tensor_value_info("logs_p", TensorProto.FLOAT, [1, 192, "N"]),
               helper.make_tensor_value_info("x_mask", TensorProto.FLOAT, [1, 1, "N"]),
               helper.make_tensor_value_info("w_ceil", TensorProto.FLOAT, [1, 1, "N"]),
               helper.make_tensor_value_info("y_mask", TensorProto.INT64, [1])]
    save(nodes, "tts_enc_sim_v088", inputs, outputs, inits)


def decoder():
    n = helper.make_node
    nodes = [
        # A pitch per phoneme: 150 Hz + 8 Hz for each step of the phoneme id (mod 25) + 200 Hz
        # times the mean of the speaker embedding.
        n("Slice", ["m_p", "s0", "s1", "axis1"], ["m_row"]),              # [1,1,N]
        n("Reshape", ["m_row", "shape_n"], ["ids_scaled"]),
        n("Mul", ["ids_scaled", "c100"], ["ids"]),
        n("Mod", ["ids", "c25"], ["ids_mod"], fmod=1),
        n("Mul", ["ids_mod", "c8"], ["step"]),
        n("ReduceMean", ["g"], ["g_mean"], keepdims=0),
        n("Mul", ["g_mean", "c200"], ["spk_shift"]),
        n("Add", ["step", "c150"], ["f0"]),
        n("Add", ["f0", "spk_shift"], ["freq"]),                          # [N]
        # Each frame t takes the pitch of the phoneme whose durations cover it.
        n("Reshape", ["w_ceil", "shape_n"], ["w"]),
        n("CumSum", ["w", "zero_i"], ["ends"]),                           # [N]
        n("Shape", ["y_mask"], ["tshape"]),
        n("Gather", ["tshape", "zero_i"], ["t_len"]),
        n("Range", ["zero_i", "t_len", "one_i"], ["t"]),
        n("Cast", ["t"], ["tf"], to=TensorProto.FLOAT),
        n("Unsqueeze", ["tf", "axis1"], ["tcol"]),                        # [T,1]
        n("GreaterOrEqual", ["tcol", "ends"], ["passed"]),                # [T,N]
        n("Cast", ["passed"], ["passed_i"], to=TensorProto.INT64),
        n("ReduceSum", ["passed_i", "axis1"], ["phoneme"], keepdims=0),   # [T]
        n("Gather", ["freq", "phoneme"], ["frame_freq"]),                 # [T]
        n("Unsqueeze", ["frame_freq", "axis1"], ["ff"]),
        n("Expand", ["ff", "hop_shape"], ["sample_freq2"]),               # [T,HOP]
        n("Reshape", ["sample_freq2", "shape_n"], ["sample_freq"]),
        n("Mul", ["sample_freq", "two_pi_over_sr"], ["dphase"]),
        n("CumSum", ["dphase", "zero_i"], ["phase"]),
        n("Sin", ["phase"], ["wave"]),
        # The remaining inputs take part only as zeros.
        n("ReduceSum", ["logs_p"], ["logs_sum"], keepdims=0),
        n("ReduceSum", ["x_mask"], ["mask_sum"], keepdims=0),
        n("Add", ["logs_sum", "mask_sum"], ["rest_sum"]),
        n("Mul", ["rest_sum", "zero"], ["rest_zero"]),
        n("Add", ["wave", "rest_zero"], ["wave0"]),
        n("Mul", ["wave0", "amp"], ["audio"]),
        n("Reshape", ["audio", "shape11n"], ["o"]),
    ]
    inits = [const("s0", [0], np.int64), const("s1", [1], np.int64), const("axis1", [1], np.int64),
             const("shape_n", [-1], np.int64), const("c100", 100.0), const("c25", 25.0),
             const("c8", 8.0), const("c200", 200.0), const("c150", 150.0),
             const("zero_i", 0, np.int64), const("one_i", 1, np.int64),
             const("hop_shape", [1, HOP], np.int64), const("zero", 0.0),
             const("two_pi_over_sr", 2 * np.pi / SAMPLE_RATE), const("amp", 0.3),
             const("shape11n", [1, 1, -1], np.int64)]
    inputs = [helper.make_tensor_value_info("m_p", TensorProto.FLOAT, [1, 192, "N"]),
              helper.make_tensor_value_info("logs_p", TensorProto.FLOAT, [1, 192, "N"]),
              helper.make_tensor_value_info("x_mask", TensorProto.FLOAT, [1, 1, "N"]),
              helper.make_tensor_value_info("w_ceil", TensorProto.FLOAT, [1, 1, "N"]),
              helper.make_tensor_value_info("y_mask", TensorProto.INT64, ["T"]),
              helper.make_tensor_value_info("g", TensorProto.FLOAT, [1, 512, 1])]
    outputs = [helper.make_tensor_value_info("o", TensorProto.FLOAT, [1, 1, "S"])]
    save(nodes, "tts_dec_sim_v088", inputs, outputs, inits)


def speakers():
    conf = {"spk": {"spk_124": [0.1] * 512, "spk_125": [0.4] * 512},
            "lang": {"zh": [0.25, 0.25, 0.25, 0.25]}}
    with open(os.path.join(ASSETS, "tts_conf_embs_v088.json"), "w") as f:
        json.dump(conf, f)


if __name__ == "__main__":
    encoder()
    decoder()
    speakers()
