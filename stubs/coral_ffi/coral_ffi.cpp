// Stand-in for the native coral_ffi library and the chain behind it, for running and testing
// this library here. It keeps one in-memory ledger per rpc_url for the life of the process:
// mints, token accounts, the program config with its mint allowlist, escrow sessions and
// registered Crossmint devices. Transactions are signed for real with ed25519 (libsodium);
// nothing is sent to any network, and the Ledger device is a key made at random per process.
#include <sodium.h>

#include <cstdint>
#include <cstdlib>
#include <cstring>
#include <filesystem>
#include <fstream>
#include <map>
#include <mutex>
#include <set>
#include <sstream>
#include <stdexcept>
#include <string>
#include <vector>

#include "coral_escrow.pb.h"

using namespace coral::escrow::v1;

namespace {

// A refused step; its text becomes CoralResponse.error_message.
struct Refused : std::runtime_error {
    using std::runtime_error::runtime_error;
};

// An on-chain program error, in the form "Error Message: X.." that the Kotlin side parses.
Refused program_error(const std::string& text) { return Refused("Error Message: " + text + ".."); }

void require(bool ok, const Refused& error) {
    if (!ok) throw error;
}

std::string base58(const unsigned char* data, size_t len) {
    static const char* alphabet = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    std::vector<unsigned char> digits;  // base-58 digits, least significant first
    for (size_t i = 0; i < len; i++) {
        int carry = data[i];
        for (auto& d : digits) {
            carry += d * 256;
            d = carry % 58;
            carry /= 58;
        }
        for (; carry > 0; carry /= 58) digits.push_back(carry % 58);
    }
    std::string out;
    for (size_t i = 0; i < len && data[i] == 0; i++) out += '1';
    for (auto it = digits.rbegin(); it != digits.rend(); ++it) out += alphabet[*it];
    return out;
}

std::string sha256_base58(const std::string& data) {
    unsigned char hash[crypto_hash_sha256_BYTES];
    crypto_hash_sha256(hash, reinterpret_cast<const unsigned char*>(data.data()), data.size());
    return base58(hash, sizeof hash);
}

struct Key {
    unsigned char secret[crypto_sign_SECRETKEYBYTES];  // seed, then public key
    std::string pubkey;

    explicit Key(const unsigned char* seed = nullptr) {
        unsigned char pk[crypto_sign_PUBLICKEYBYTES];
        if (seed) {
            crypto_sign_seed_keypair(pk, secret, seed);
        } else {
            crypto_sign_keypair(pk, secret);
        }
        pubkey = base58(pk, sizeof pk);
    }

    std::string sign(const std::string& message) const {
        unsigned char sig[crypto_sign_BYTES];
        crypto_sign_detached(sig, nullptr, reinterpret_cast<const unsigned char*>(message.data()),
                             message.size(), secret);
        return base58(sig, sizeof sig);
    }
};

// A key file is a JSON array of 64 numbers: the 32-byte seed, then the 32-byte public key.
Key load_key(const std::string& path) {
    std::ifstream file(path);
    require(file.good(), Refused("Keypair file not found: " + path));
    std::stringstream text;
    text << file.rdbuf();
    std::vector<unsigned char> bytes;
    std::string token;
    for (char c : text.str() + ",") {
        if (c == ',' || c == ']') {
            if (!token.empty()) bytes.push_back(static_cast<unsigned char>(std::stoi(token)));
            token.clear();
        } else if (isdigit(static_cast<unsigned char>(c))) {
            token += c;
        }
    }
    require(bytes.size() == crypto_sign_SECRETKEYBYTES, Refused("Invalid keypair file: " + path));
    return Key(bytes.data());
}

void save_key(const Key& key, const std::string& path) {
    auto parent = std::filesystem::path(path).parent_path();
    if (!parent.empty()) std::filesystem::create_directories(parent);
    std::ofstream file(path);
    file << "[";
    for (size_t i = 0; i < sizeof key.secret; i++) file << (i ? "," : "") << int(key.secret[i]);
    file << "]";
    require(file.good(), Refused("Cannot write keypair file: " + path));
}

struct Account {
    std::string owner, mint;
    int64_t amount = 0;
};

struct Agent {
    std::string id, developer;
    int64_t cap;
    bool claimed = false;
};

struct Session {
    std::string authority, mint;
    std::vector<Agent> agents;
    int64_t vault = 0;
};

struct Ledger {
    std::map<std::string, std::string> mint_authorities;  // mint -> authority
    std::map<std::string, int64_t> supplies;
    std::map<std::string, Account> accounts;  // address -> account
    bool configured = false;
    std::string admin;
    bool paused = false;
    int64_t max_session_value = 0;
    std::set<std::string> allowed_mints;
    std::map<int64_t, Session> sessions;
    std::map<std::string, std::string> devices;  // Crossmint wallet -> device public key
    uint64_t transactions = 0;

    // The address of an owner's token account for a mint: the same each time.
    static std::string address_of(const std::string& owner, const std::string& mint) {
        return sha256_base58(owner + mint);
    }

    // The token account of an owner for a mint, made when missing.
    Account& account_of(const std::string& owner, const std::string& mint) {
        auto& account = accounts[address_of(owner, mint)];
        account.owner = owner;
        account.mint = mint;
        return account;
    }

    void require_config() const {
        require(configured, Refused("Program config account may not be initialized"));
    }
};

std::mutex ledgers_mutex;
std::map<std::string, Ledger> ledgers;

// The stand-in Ledger device: a seed made once per process; index i gets SHA-256(seed, i).
const unsigned char* device_seed() {
    static unsigned char seed[32];
    static std::once_flag once;
    std::call_once(once, [] { randombytes_buf(seed, sizeof seed); });
    return seed;
}

// The key the config's signer signs with. A Crossmint wallet signs through its device key,
// which it has only once the device is registered.
Key signer_key(const Config& config, Ledger& ledger) {
    const auto& signer = config.signer();
    switch (signer.signer_type_case()) {
        case SignerConfig::kFilePath:
            return load_key(signer.file_path());
        case SignerConfig::kEnvVar: {
            const char* path = getenv(signer.env_var().c_str());
            require(path != nullptr, Refused("Environment variable not set: " + signer.env_var()));
            return load_key(path);
        }
        case SignerConfig::kCrossmint: {
            const auto& crossmint = signer.crossmint();
            require(crossmint.device_registered() || ledger.devices.count(crossmint.wallet_address()),
                    Refused("Crossmint device not registered for wallet " + crossmint.wallet_address()));
            return load_key(crossmint.device_keypair_path());
        }
        case SignerConfig::kLedger: {
            int32_t index = signer.ledger().derivation_index();
            unsigned char seed[crypto_hash_sha256_BYTES];
            crypto_hash_sha256_state state;
            crypto_hash_sha256_init(&state);
            crypto_hash_sha256_update(&state, device_seed(), 32);
            crypto_hash_sha256_update(&state, reinterpret_cast<const unsigned char*>(&index), sizeof index);
            crypto_hash_sha256_final(&state, seed);
            return Key(seed);
        }
        default:
            throw Refused("No signer configured");
    }
}

// The public key that stands for the config's signer on chain.
std::string signer_pubkey(const Config& config, Ledger& ledger) {
    if (config.signer().has_crossmint()) return config.signer().crossmint().wallet_address();
    return signer_key(config, ledger).pubkey;
}

// Signs an accepted transaction: the request bytes and the ledger's count of transactions, which
// stands for the recent blockhash that makes each one unique.
std::string sign_with(const Key& key, const google::protobuf::Message& request, Ledger& ledger) {
    return key.sign(request.SerializeAsString() + std::to_string(ledger.transactions++));
}

template <class Request>
std::string sign(const Request& request, Ledger& ledger) {
    return sign_with(signer_key(request.config(), ledger), request, ledger);
}

uint8_t* reply(const CoralResponse& response, int32_t* output_len) {
    std::string bytes = response.SerializeAsString();
    auto* out = static_cast<uint8_t*>(malloc(bytes.size() + 1));
    memcpy(out, bytes.data(), bytes.size());
    *output_len = static_cast<int32_t>(bytes.size());
    return out;
}

// Parses the request, runs the step on the ledger of its rpc_url and answers a CoralResponse.
template <class Request, class Step>
uint8_t* handle(const uint8_t* input, int32_t input_len, int32_t* output_len, Step step) {
    CoralResponse response;
    Request request;
    if (input_len < 0 || !request.ParseFromArray(input, input_len)) {
        response.set_error_message("Invalid request: could not parse " + request.GetTypeName());
        return reply(response, output_len);
    }
    try {
        std::lock_guard<std::mutex> lock(ledgers_mutex);
        step(request, response);
        response.set_success(true);
    } catch (const std::exception& e) {
        response.Clear();
        response.set_error_message(e.what());
    }
    return reply(response, output_len);
}

Ledger& ledger_of(const Config& config) { return ledgers[config.rpc_url()]; }

Session& session_of(Ledger& ledger, int64_t session_id) {
    auto it = ledger.sessions.find(session_id);
    require(it != ledger.sessions.end(), program_error("Session not found"));
    return it->second;
}

void require_unpaused(const Ledger& ledger) {
    ledger.require_config();
    require(!ledger.paused, program_error("Program is paused"));
}

void require_admin(const Config& config, Ledger& ledger) {
    ledger.require_config();
    require(signer_pubkey(config, ledger) == ledger.admin, program_error("Unauthorized"));
}

void fill_config_info(const Ledger& ledger, ProgramConfigInfo* info) {
    info->set_admin_pubkey(ledger.admin);
    info->set_paused(ledger.paused);
    info->set_max_session_value(ledger.max_session_value);
    info->set_config_pda(sha256_base58("program_config"));
}

}  // namespace

#define CORAL_EXPORT(name) \
    extern "C" uint8_t* name(const uint8_t* input, int32_t input_len, int32_t* output_len)

extern "C" void coral_init() {
    if (sodium_init() < 0) abort();
}

extern "C" void coral_free(void* ptr) { free(ptr); }

CORAL_EXPORT(coral_get_pubkey_from_config) {
    return handle<Config>(input, input_len, output_len, [](const Config& config, CoralResponse& response) {
        response.mutable_signed_transaction()->set_signer_pubkey(signer_pubkey(config, ledger_of(config)));
    });
}

CORAL_EXPORT(coral_generate_keypair) {
    return handle<GenerateKeypairRequest>(input, input_len, output_len, [](const auto& request, CoralResponse& response) {
        const std::string& path = request.storage_path();
        bool create = request.overwrite_existing() || !std::filesystem::exists(path);
        Key key = create ? Key() : load_key(path);
        if (create) save_key(key, path);
        auto* result = response.mutable_generate_keypair();
        result->set_public_key(key.pubkey);
        result->set_storage_path(path);
        result->set_created_new(create);
    });
}

CORAL_EXPORT(coral_init_program_config) {
    return handle<InitProgramConfigRequest>(input, input_len, output_len, [](const auto& request, CoralResponse& response) {
        Ledger& ledger = ledger_of(request.config());
        require(!ledger.configured, Refused("Program config account already in use"));
        std::string admin = signer_pubkey(request.config(), ledger);
        sign(request, ledger);
        ledger.configured = true;
        ledger.admin = admin;
        ledger.paused = false;
        ledger.max_session_value = request.max_session_value();
        fill_config_info(ledger, response.mutable_program_config_info());
    });
}

CORAL_EXPORT(coral_get_program_config) {
    return handle<GetProgramConfigRequest>(input, input_len, output_len, [](const auto& request, CoralResponse& response) {
        Ledger& ledger = ledger_of(request.config());
        ledger.require_config();
        fill_config_info(ledger, response.mutable_program_config_info());
    });
}

CORAL_EXPORT(coral_update_program_config) {
    return handle<UpdateProgramConfigRequest>(input, input_len, output_len, [](const auto& request, CoralResponse& response) {
        Ledger& ledger = ledger_of(request.config());
        require_admin(request.config(), ledger);
        std::string signature = sign(request, ledger);
        if (request.has_paused()) ledger.paused = request.paused();
        if (request.has_max_session_value()) ledger.max_session_value = request.max_session_value();
        response.mutable_admin_operation_result()->set_transaction_hash(signature);
    });
}

CORAL_EXPORT(coral_add_allowed_mint) {
    return handle<AddAllowedMintRequest>(input, input_len, output_len, [](const auto& request, CoralResponse& response) {
        Ledger& ledger = ledger_of(request.config());
        require_admin(request.config(), ledger);
        require(ledger.mint_authorities.count(request.mint_pubkey()), Refused("mint account not found"));
        std::string signature = sign(request, ledger);
        ledger.allowed_mints.insert(request.mint_pubkey());
        response.mutable_admin_operation_result()->set_transaction_hash(signature);
    });
}

CORAL_EXPORT(coral_check_mint_allowed) {
    return handle<CheckMintAllowedRequest>(input, input_len, output_len, [](const auto& request, CoralResponse& response) {
        Ledger& ledger = ledger_of(request.config());
        ledger.require_config();
        response.mutable_check_mint_allowed_result()->set_is_allowed(ledger.allowed_mints.count(request.mint_pubkey()) > 0);
    });
}

CORAL_EXPORT(coral_generate_mint) {
    return handle<GenerateMintRequest>(input, input_len, output_len, [](const auto& request, CoralResponse& response) {
        Ledger& ledger = ledger_of(request.config());
        std::string signature = sign(request, ledger);
        std::string mint = Key().pubkey;
        const std::string& authority = request.credentials().authority_pubkey();
        ledger.mint_authorities[mint] = authority;
        ledger.supplies[mint] = 0;
        auto* info = response.mutable_mint_info();
        info->set_mint_pubkey(mint);
        info->set_transaction_hash(signature);
        info->set_mint_authority(authority);
        info->set_decimals(9);
    });
}

CORAL_EXPORT(coral_create_ata) {
    return handle<CreateAtaRequest>(input, input_len, output_len, [](const auto& request, CoralResponse& response) {
        Ledger& ledger = ledger_of(request.config());
        require(ledger.mint_authorities.count(request.mint_pubkey()), Refused("mint account not found"));
        std::string signature = sign(request, ledger);
        ledger.account_of(request.owner_pubkey(), request.mint_pubkey());
        auto* info = response.mutable_ata_info();
        info->set_ata_pubkey(ledger.address_of(request.owner_pubkey(), request.mint_pubkey()));
        info->set_transaction_hash(signature);
    });
}

CORAL_EXPORT(coral_mint_to) {
    return handle<MintToRequest>(input, input_len, output_len, [](const auto& request, CoralResponse& response) {
        Ledger& ledger = ledger_of(request.config());
        auto mint = ledger.mint_authorities.find(request.mint_pubkey());
        require(mint != ledger.mint_authorities.end(), Refused("mint account not found"));
        require(signer_pubkey(request.config(), ledger) == mint->second, program_error("Unauthorized"));
        auto account = ledger.accounts.find(request.destination_pubkey());
        require(account != ledger.accounts.end() && account->second.mint == request.mint_pubkey(),
                Refused("destination token account not found"));
        require(request.amount() > 0, program_error("Amount must be greater than zero"));
        std::string signature = sign(request, ledger);
        account->second.amount += request.amount();
        ledger.supplies[request.mint_pubkey()] += request.amount();
        auto* info = response.mutable_mint_info();
        info->set_mint_pubkey(request.mint_pubkey());
        info->set_transaction_hash(signature);
        info->set_mint_authority(mint->second);
        info->set_decimals(9);
    });
}

CORAL_EXPORT(coral_create_session) {
    return handle<CreateSessionRequest>(input, input_len, output_len, [](const auto& request, CoralResponse& response) {
        Ledger& ledger = ledger_of(request.config());
        require_unpaused(ledger);
        require(ledger.allowed_mints.count(request.mint_pubkey()), program_error("Mint not allowed"));
        require(request.agents_size() >= 1 && request.agents_size() <= 16, program_error("Invalid agent count"));
        Session session{signer_pubkey(request.config(), ledger), request.mint_pubkey(), {}, 0};
        int64_t total = 0;
        for (const auto& agent : request.agents()) {
            require(agent.cap() > 0, program_error("Agent cap must be greater than zero"));
            total += agent.cap();
            session.agents.push_back({agent.id(), agent.developer(), agent.cap()});
        }
        require(total <= ledger.max_session_value, program_error("Session value exceeds maximum"));
        require(!ledger.sessions.count(request.session_id()), program_error("Session already exists"));
        std::string signature = sign(request, ledger);
        ledger.sessions[request.session_id()] = session;
        response.mutable_session_info()->set_transaction_hash(signature);
    });
}

CORAL_EXPORT(coral_deposit_funds) {
    return handle<DepositFundsRequest>(input, input_len, output_len, [](const auto& request, CoralResponse& response) {
        Ledger& ledger = ledger_of(request.config());
        Session& session = session_of(ledger, request.session_id());
        require_unpaused(ledger);
        require(request.amount() > 0, program_error("Amount must be greater than zero"));
        require(signer_pubkey(request.config(), ledger) == session.authority, program_error("Unauthorized"));
        require(session.vault + request.amount() <= ledger.max_session_value,
                program_error("Deposit exceeds maximum session value"));
        Account& source = ledger.account_of(session.authority, session.mint);
        require(source.amount >= request.amount(), Refused("insufficient funds"));
        std::string signature = sign(request, ledger);
        source.amount -= request.amount();
        session.vault += request.amount();
        response.mutable_deposit_info()->set_transaction_hash(signature);
    });
}

CORAL_EXPORT(coral_claim) {
    return handle<ClaimRequest>(input, input_len, output_len, [](const auto& request, CoralResponse& response) {
        Ledger& ledger = ledger_of(request.config());
        Session& session = session_of(ledger, request.session_id());
        require_unpaused(ledger);
        Agent* agent = nullptr;
        for (auto& candidate : session.agents) {
            if (candidate.id == request.agent_id()) agent = &candidate;
        }
        require(agent != nullptr, program_error("Agent not found"));
        std::string caller = signer_pubkey(request.config(), ledger);
        require(caller == agent->developer || caller == session.authority, program_error("Unauthorized"));
        require(!agent->claimed, program_error("Agent already claimed"));
        require(request.amount() > 0, program_error("Amount must be greater than zero"));
        require(request.amount() <= agent->cap, program_error("Claim exceeds maximum agent cap"));
        require(request.amount() <= session.vault, Refused("insufficient funds"));
        std::string signature = sign(request, ledger);
        session.vault -= request.amount();
        ledger.account_of(agent->developer, session.mint).amount += request.amount();
        agent->claimed = true;
        response.mutable_claim_info()->set_transaction_hash(signature);
    });
}

CORAL_EXPORT(coral_refund_leftover) {
    return handle<RefundLeftoverRequest>(input, input_len, output_len, [](const auto& request, CoralResponse& response) {
        Ledger& ledger = ledger_of(request.config());
        Session& session = session_of(ledger, request.session_id());
        require(request.mint_pubkey() == session.mint, program_error("Mint mismatch"));
        require(signer_pubkey(request.config(), ledger) == session.authority, program_error("Unauthorized"));
        std::string signature = sign(request, ledger);
        ledger.account_of(session.authority, session.mint).amount += session.vault;
        session.vault = 0;
        response.mutable_refund_info()->set_transaction_hash(signature);
    });
}

CORAL_EXPORT(coral_register_crossmint_device) {
    return handle<Config>(input, input_len, output_len, [](const Config& config, CoralResponse& response) {
        auto* answer = response.mutable_signed_transaction();
        if (!config.signer().has_crossmint()) {
            answer->set_signer_pubkey("not_crossmint");
            return;
        }
        Ledger& ledger = ledger_of(config);
        const auto& crossmint = config.signer().crossmint();
        if (crossmint.device_registered() || ledger.devices.count(crossmint.wallet_address())) {
            answer->set_signer_pubkey("already_registered");
            return;
        }
        Key device = load_key(crossmint.device_keypair_path());
        require(!crossmint.api_key().empty(), program_error("Unauthorized"));
        ledger.devices[crossmint.wallet_address()] = device.pubkey;
        answer->set_signer_pubkey(sign_with(device, config, ledger));
    });
}
